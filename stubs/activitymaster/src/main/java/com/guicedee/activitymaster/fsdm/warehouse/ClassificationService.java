// Stand-in for ActivityMaster's classification service: classification definitions under their parents.
package com.guicedee.activitymaster.fsdm.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.google.inject.Singleton;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ClassificationService implements IClassificationService<ClassificationService> {
	@Override
	public Uni<IClassification<?, ?>> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken) {
		return (parent == null ? Uni.createFrom().<Definition>nullItem() : Definition.define(session, Definition.CLASSIFICATION, parent.toString(), null, null))
				.chain(definedParent -> Definition.define(session, Definition.CLASSIFICATION, classification.toString(), null, definedParent == null ? null : definedParent.getId()));
	}

	@Override
	public Uni<IClassification<?, ?>> find(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken) {
		return Definition.define(session, Definition.CLASSIFICATION, classification.toString(), null, null).map(definition -> definition);
	}
}
