-- Stand-in for ActivityMaster: the warehouse schema, run at every start (each statement creates only what is absent).
-- One generic row table for every kind of entity and one generic link table (classifications, names, identifications,
-- and links between rows). The id is unique per kind; row_id is the row's own key, which the links use.
set client_min_messages = warning;
create schema if not exists activitymaster;

create table if not exists activitymaster.entity (
	row_id uuid primary key,
	kind text not null,
	id uuid not null,
	type text,
	name text,
	description text,
	value text,
	code text,
	data bytea,
	parent_id uuid,
	token uuid,
	effective_from timestamp not null,
	effective_to timestamp not null,
	unique (kind, id)
);
create index if not exists entity_kind_name on activitymaster.entity (kind, name);

create table if not exists activitymaster.relation (
	id uuid primary key,
	from_row uuid not null references activitymaster.entity (row_id),
	to_row uuid references activitymaster.entity (row_id),
	rel text not null,
	name text not null,
	value text,
	created timestamp not null
);
create index if not exists relation_from on activitymaster.relation (from_row, rel, name);
create index if not exists relation_to on activitymaster.relation (to_row, rel, name);
-- Values can be long (an image's hex text), too long for a btree entry, so they are not indexed.
drop index if exists activitymaster.relation_name;
create index if not exists relation_rel_name on activitymaster.relation (rel, name);

-- The shape BlockService's SQL reads: one classification row per stored value, desc = the classification's name.
create schema if not exists classification;

create or replace view classification.classification as
select r.id as classificationid, r.name as classificationdesc, r.value as classificationvalue
from activitymaster.relation r
where r.rel = 'Classification';

create or replace view classification.classificationxinvolvedparty as
select e.id as involvedpartyid, r.id as classificationid
from activitymaster.relation r
join activitymaster.entity e on e.row_id = r.from_row
where r.rel = 'Classification' and e.kind = 'InvolvedParty';
