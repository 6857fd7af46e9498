/*
 * Converts packing-session domain objects (sessions, lines, stations, graders, materials, pack
 * instructions, barcode batch summaries and their scale, barcode and waste totals) into web DTOs,
 * and back for a few of them. MapStruct generates the implementation from the annotated abstract
 * methods, while the default methods supply the conversions it cannot infer. A full session is
 * converted top-down: the session becomes a PackingSessionDTO, each line a PackingSessionLineDTO,
 * and each station a PackingSessionStationDTO. Every level also gets a ResultsDTO from the
 * matching toResultsDTO overload. Per-hour totals are grouped into TreeMaps keyed by
 * LocalDateTime, so hours come out in ascending order.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.db.abstraction.builders.QueryBuilderSCD;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.mapstruct.BeanMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.SessionTotals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.web.dto.BarcodeBatchSummaryDTO;
import za.co.pelbeto.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.MaterialDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;
import za.co.pelbeto.web.dto.StationDetailsDTO;
import za.co.pelbeto.web.dto.StationSelectDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * MapStruct generates the implementing class at compile time, so any new abstract method here must
 * be mappable from its annotations or from name matching, or the build fails.
 */
@Mapper
public interface TypeMappings
{
    /**
     * Shared mapper obtained through Mappers.getMapper. The default methods call the other mapping
     * methods on this same instance, so they all go through one generated implementation.
     */
    TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

//packing session - instructions
    @Mappings({
            // Reads the instructions through the nested group. MapStruct null-checks the
            // intermediate assignedPackInstructionGroup, so a line with no group gets no
            // instructions instead of failing. missingGraders is left unset here.
            @Mapping(target = "instructions", source = "assignedPackInstructionGroup.mappedInstructions"),
            @Mapping(target = "missingGraders", ignore = true)
    })
    PackingSessionLineDTO toLinesDTO(SessionLine line);

    /**
     * Material List
     */
    @Mappings(value = {
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "imageId", source = "images.id"),
            @Mapping(target = "checksum", source = "images.checksum"),
            @Mapping(target = "originalFileChecksum", source = "images.originalFileChecksum"),
            @Mapping(target = "size", source = "images.fileSize"),
            @Mapping(target = "file", source = "images.imageNumber"),
            @Mapping(target = "extension", source = "images.extension"),
            @Mapping(target = "required", source = "images.missingGraders")
    })
    MaterialDTO toMaterialList(Material<?> material);

    /**
     * Reverses every mapping of toMaterialList, so the DTO's image fields (imageId, checksum,
     * size, file and the others) are written back into material.images. Any field added to the
     * forward mapping is therefore reversed too.
     */
    @InheritInverseConfiguration
    Material toMaterial(MaterialDTO materialDTO);

    /**
     * Packing Session Grader
     */
    StationSelectDTO toGraderSelectDTO(Grader grader);

    /**
     * Iterable mapping: the generated code calls toGraderSelectDTO once per grader and keeps the
     * collection's iteration order.
     */
    List<StationSelectDTO> toGradersSelectList(Collection<Grader> graderCollection);

    @Mappings({
            // Only these renamed properties need listing; any StationDetailsDTO property whose
            // name matches a Station property is still copied by name.
            @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
            @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
            @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
            @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),
            @Mapping(target = "totalWasteWeight", source = "totalWasteWeight"),
            @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
            @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
            @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
            @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
            @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
            @Mapping(target = "totalScannedCount", source = "barcodeTotalCount"),
            @Mapping(target = "totalWeighedWeight", source = "totalWeighedWeight")

    })
    StationDetailsDTO toStationDetailDTO(Station station);

    /**
     * Element-by-element list version of toStationDetailDTO, so each element gets that method's
     * renamed fields.
     */
    List<StationDetailsDTO> toStationDetailDTOs(List<Station> stations);

    /**
     * MapStruct uses this method for any property whose source is an OffsetDateTime and whose
     * target is a LocalDateTime. The conversion itself is delegated to QueryBuilderSCD.
     */
    default LocalDateTime toLocalDateTime(OffsetDateTime offsetDateTime)
    {
        return QueryBuilderSCD.convertToLocalDateTime(offsetDateTime);
    }

    /**
     * Instruction Group
     */
    PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup packInstructionGroup);

    /**
     * Has no explicit mappings, so only properties with the same name on both sides are copied
     * back into the group.
     */
    PackInstructionGroup toPackingGroup(PackInstructionGroupDTO packInstructionGroupDTO);


    /**
     * Fills missingGraderInformation on the way out. The reverse method below ignores that field,
     * so converting DTO to instruction and back loses it.
     */
    @Mapping(target = "missingGraderInformation", source = "missingGraderInformation")
    PackInstructionDTO toSessionLineInstruction(PackInstruction packInstruction);

    /**
     * The incoming DTO's missing-grader details are dropped; the returned PackInstruction never
     * has missingGraderInformation set by this mapping.
     */
    @Mapping(target = "missingGraderInformation", ignore = true)
    PackInstruction toPackInstruction(PackInstructionDTO packInstructionDTO);

    /**
     * MapStruct can use this wherever a UUID grader id has to become an
     * InstructionMissingGraderDetailsDTO; only the grader id is set on the new DTO.
     */
    default InstructionMissingGraderDetailsDTO toInstructionMissingGraderDetailsDTO(UUID graderId)
    {
        // A null id yields null rather than a DTO whose grader id is null.
        if (graderId == null)
        {
            return null;
        }
        InstructionMissingGraderDetailsDTO dto = new InstructionMissingGraderDetailsDTO();
        dto.setGraderId(graderId);
        return dto;
    }


    //This is the mapping of a complete packing session
    @Mappings({
            // Session-level mapping. The target comes from the nested bonusStructure, and the two
            // per-hour maps come from the session's results property passed to the methods
            // qualified as "scale" and "barcode".
            @Mapping(target = "packingSessionId", source = "id"),
            @Mapping(target = "target", source = "bonusStructure.numberOfUnitsOfTargetReachEKW"),
            @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
            @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
            @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
            @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),
            @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
            @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
            @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
            @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),
            @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
            @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),
            @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),
            @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction"),
            @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstScannedTransaction"),
            @Mapping(target = "perHourWeighedTotals", source = "results",qualifiedByName = "scale"),
            @Mapping(target = "perHourScannedTotals", source = "results",qualifiedByName = "barcode")
    })
    ResultsDTO toResultsDTO(PackingSession<?> session);

    /**
     * Merges the per-hour totals of every scale result into one map per hour. For example, two
     * scale results that both hold totals for the same hour produce one ResultsDTO for that hour
     * with both added in.
     */
    @Named("scale")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        // A null input gives an empty map, not null, so the DTO's per-hour field is never null on
        // this path.
        if (results == null)
        {
            return out;
        }
        // Walks every scale result; each one has its own per-hour map, and those maps are combined
        // here.
        for (ScaleTotalsType value : results.getScaleResults()
                                            .values())
        {
            value.getPerHourTotals()
                 .forEach((key, hourTotals) -> {
                     // Keys are turned into LocalDateTime, so totals whose converted times are
                     // equal fall into the same bucket, and the TreeMap sorts those buckets by
                     // time.
                     LocalDateTime ldt = key.toLocalDateTime();
                     // The first total for an hour creates an empty ResultsDTO; later totals for
                     // the same hour are added into that same object.
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     // The toResultsDTO overload is chosen by the static type of hourTotals, and
                     // ResultsDTO.add merges the result into the hour's accumulator.
                     out.get(ldt).add(toResultsDTO(hourTotals));
                 });
        }
        return out;
    }

    /**
     * Same grouping as the scale version, but over getBarcodeResults, and used for
     * perHourScannedTotals.
     */
    @Named("barcode")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourBarcodeTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null)
        {
            return out;
        }
        for (BarcodeTotalsType value : results.getBarcodeResults()
                                              .values())
        {
            value.getPerHourTotals()
                 .forEach((key, hourTotals) -> {
                     LocalDateTime ldt = key.toLocalDateTime();
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     out.get(ldt).add(toResultsDTO(hourTotals));
                 });
        }
        return out;
    }

    /**
     * Same grouping applied to getWasteResults, qualified by the name "waste" for any mapping that
     * asks for that qualifier.
     */
    @Named("waste")
    default TreeMap<LocalDateTime, ResultsDTO> getPerHourWasteTotals(PackingSession<?> results)
    {
        TreeMap<LocalDateTime, ResultsDTO> out = new TreeMap<>();
        if (results == null)
        {
            return out;
        }
        for (WasteTotalsType value : results.getWasteResults()
                                            .values())
        {
            value.getPerHourTotals()
                 .forEach((key, hourTotals) -> {
                     LocalDateTime ldt = key.toLocalDateTime();
                     if (!out.containsKey(ldt))
                     {
                         out.put(ldt, new ResultsDTO());
                     }
                     out.get(ldt).add(toResultsDTO(hourTotals));
                 });
        }
        return out;
    }

    //This is the mapping from the individual results
    @Mappings({
            // Line-level results: packingSessionId stays unset, and the target comes from the
            // line's targetEkw instead of a bonus structure.
            @Mapping(target = "packingSessionId", ignore = true),
            @Mapping(target = "target", source = "targetEkw"),
            @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
            @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
            @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
            @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),
            @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
            @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
            @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
            @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),
            @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
            @Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),
            @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")
    })
    ResultsDTO toResultsDTO(SessionLine line);

    /**
     * Station-level results follow the line mapping, except that totalWasteWeight is read from the
     * station's totalWasteWeight rather than wasteTotalKg.
     */
    @Mappings({
            @Mapping(target = "packingSessionId", ignore = true),
            @Mapping(target = "target", source = "targetEkw"),
            @Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
            @Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
            @Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
            @Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),
            @Mapping(target = "weighedUnits", source = "scaleTotalCount"),
            @Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
            @Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
            @Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),
            @Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
            @Mapping(target = "totalWasteWeight", source = "totalWasteWeight"),
            @Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
            @Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage")
    })
    ResultsDTO toResultsDTO(Station<?> station);


    @Mappings({
            // Barcode totals fill only the scanned side of ResultsDTO; unitCount becomes
            // scannedUnits, and the weighed and waste fields are left to name matching.
            @Mapping(target = "scannedUnits", source = "unitCount"),
            @Mapping(target = "scannedBoxes", source = "scannedBoxes"),
            @Mapping(target = "scannedPallets", source = "scannedPallets"),
            @Mapping(target = "scannedBonusEkw", source = "scannedBonusEkw"),
            @Mapping(target = "scannedEkwCount", source = "scannedEkwCount"),
            @Mapping(target = "scannedEkwEquivalent", source = "scannedEkwEquivalent"),
            @Mapping(target = "scannedBonusCents", source = "scannedBonusCents"),
            @Mapping(target = "timeOfFirstScannedTransaction", source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(BarcodeTotalsType totals);

    /**
     * Scale totals fill only the weighed side; unitCount becomes weighedUnits, so ResultsDTO.add
     * can combine scale and barcode results without name clashes.
     */
    @Mappings({
            @Mapping(target = "weighedUnits", source = "unitCount"),
            @Mapping(target = "weighedBoxes", source = "weighedBoxes"),
            @Mapping(target = "weighedPallets", source = "weighedPallets"),
            @Mapping(target = "weighedBonusEkw", source = "weighedBonusEkw"),
            @Mapping(target = "weighedEkwCount", source = "weighedEkwCount"),
            @Mapping(target = "weighedEkwEquivalent", source = "weighedEkwEquivalent"),
            @Mapping(target = "weighedBonusCents", source = "weighedBonusCents"),
            @Mapping(target = "timeOfFirstWeighedTransaction", source = "timeOfFirstWeighedTransaction")
    })
    ResultsDTO toResultsDTO(ScaleTotalsType totals);

    /**
     * Waste totals map unitCount to totalWasteCount; the other properties are copied only where
     * names match.
     */
    @Mappings({
            @Mapping(target = "totalWasteCount", source = "unitCount"),
            @Mapping(target = "totalWasteWeight", source = "totalWasteWeight")
    })
    ResultsDTO toResultsDTO(WasteTotalsType totals);

    /**
     * Reuses the BarcodeTotalsType mappings because source and target types match, but writes into
     * an existing ResultsDTO instead of creating a new one.
     */
    @InheritConfiguration
    void updateWithBarcode(@MappingTarget ResultsDTO results,BarcodeTotalsType totals);

    /**
     * Same as updateWithBarcode, inheriting the ScaleTotalsType configuration so an existing
     * ResultsDTO gets its weighed fields overwritten.
     */
    @InheritConfiguration
    void updateWithScale(@MappingTarget ResultsDTO results,ScaleTotalsType totals);

    /**
     * No explicit mappings, so only SessionTotals properties whose names match ResultsDTO
     * properties are copied.
     */
    ResultsDTO toResultsDTO(SessionTotals totals);

    /**
     * Barcode batch summaries convert in both directions by property-name matching alone.
     */
    BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary);

    BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summaryDTO);

    // -- complex structured DTO mappings --------------------------------

    @BeanMapping(ignoreByDefault = true)
    @Mappings({
            // ignoreByDefault means only the listed targets are set; a new PackingSessionDTO field
            // stays empty until it is added here. results and lines are built by expressions, and
            // the lines expression copies getLineMap().values() into a list, so getLineMap() must
            // not return null.
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "name", source = "reportName"),
            @Mapping(target = "planningDate", source = "planningDate"),
            @Mapping(target = "startDate", source = "startDate"),
            @Mapping(target = "endDate", source = "endDate"),
            @Mapping(target = "status", source = "status"),
            @Mapping(target = "results", expression = "java(toResultsDTO(session))"),
            @Mapping(target="lines",expression = "java(toPackingSessionLineDTOs(new java.util.ArrayList<>(session.getLineMap().values())))")
    })
    PackingSessionDTO toPackingSessionDTO(PackingSession<?> session);

    @BeanMapping(ignoreByDefault = true)
    @Mappings({
            // Also ignoreByDefault. The group, stations and results are built by expressions, with
            // the stations taken from getStationsMap().values() in that map's iteration order.
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "name", source = "name"),
            @Mapping(target = "packInstructionGroupDTO", expression = "java(toPackingSessionGroupDTO(line.getAssignedPackInstructionGroup()))"),
            @Mapping(target = "stations", expression = "java(toPackingSessionStationDTOs(new java.util.ArrayList<>(line.getStationsMap().values())))"),
            @Mapping(target="results",expression = "java(toResultsDTO(line))")
    })
    PackingSessionLineDTO toPackingSessionLineDTO(SessionLine line);

    /**
     * Builds one line DTO per line, in the collection's order; each goes through
     * toPackingSessionLineDTO and so gets its own stations and results.
     */
    default List<PackingSessionLineDTO> toPackingSessionLineDTOs(Collection<SessionLine>lines){
        // A null collection gives an immutable empty list, so callers must not try to add to the
        // result in that case.
        if(lines == null){
            return Collections.emptyList();
        }
        List<PackingSessionLineDTO> out = new ArrayList<>();
        for(SessionLine line:lines){
            out.add(toPackingSessionLineDTO(line));
        }
        return out;

    }

    @BeanMapping(ignoreByDefault = true)
    @Mappings({
            // Only id, name and checksum are copied; the name comes from getDetailName() rather
            // than a name property.
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "name", expression = "java(group.getDetailName())"),
            @Mapping(target = "checksum", source = "checksum")
    })
    PackInstructionGroupDTO toPackingSessionGroupDTO(PackInstructionGroup group);

    @BeanMapping(ignoreByDefault = true)
    @Mappings({
            // The station DTO's status is taken from stationUserState, and its results come from
            // the Station overload of toResultsDTO.
            @Mapping(target = "id", source = "id"),
            @Mapping(target = "stationNumber", source = "stationNumber"),
            @Mapping(target = "graderNumber", source = "graderNumber"),
            @Mapping(target = "staffCountAtStation", source = "staffCountAtStation"),
            @Mapping(target = "status",source="stationUserState"),
            @Mapping(target = "stationFullName", source = "stationFullName"),
            @Mapping(target = "stationShortName", source = "stationShortName"),
            @Mapping(target="results",expression = "java(toResultsDTO(station))")
    })
    PackingSessionStationDTO toPackingSessionStationDTO(Station<?> station);

    /**
     * Same pattern as the line list: null gives an immutable empty list, otherwise there is one
     * DTO per station in list order.
     */
    default List<PackingSessionStationDTO> toPackingSessionStationDTOs(List<Station<?>> stations){
        if(stations == null){
            return Collections.emptyList();
        }
        List<PackingSessionStationDTO> out = new ArrayList<>();
        for(Station<?> s:stations){
            out.add(toPackingSessionStationDTO(s));
        }
        return out;
    }
}
