/*
 * Converts between the client-side packing objects (sessions, lines, stations, graders, pack
 * instructions, materials, and the scan, scale and waste totals) and the web DTOs that carry them.
 * Materials, instruction groups, pack instructions and barcode summaries are also converted back.
 * Every public mapper returns null for a null input; otherwise it builds a fresh object field by
 * field, turning UUIDs and enums into strings and file numbers into text on the way out. Nested
 * values go through the other mappers here. A session fans out to its results, lines and stations,
 * and a pack instruction fans out to its images, missing-grader details and barcode summaries. The
 * class keeps no state, so its methods can be called in any order.
 */
package za.co.pelbeto.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.packinstruction.InstructionMissingGraderDetails;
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
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.PackingSessionLineDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * Holds no fields, so one instance can serve any number of callers at once.
 */
public class TypeMappingsImpl implements TypeMappings {

    /**
     * Builds the detailed line view: the instructions of the line's assigned group, its stations,
     * and its scale, barcode and waste result maps. Unlike toPackingSessionLineDTO, it sets
     * neither the group summary nor the aggregated results. The two methods therefore return
     * differently filled DTOs of the same type.
     */
    @Override
    public PackingSessionLineDTO toLinesDTO(SessionLine line) {
        if (line == null) {
            return null;
        }

        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();

        // A line with no assigned group yields a null list here, and the list mapper passes that
        // null through, so the DTO's instructions stay null rather than empty.
        List<PackInstruction> mappedInstructions = lineAssignedPackInstructionGroupMappedInstructions(line);
        packingSessionLineDTO.setInstructions(packInstructionListToPackInstructionDTOList(mappedInstructions));
        // The UUID is sent in its canonical string form; a null id leaves the DTO id unset instead
        // of writing any text.
        if (line.getId() != null) {
            packingSessionLineDTO.setId(line.getId().toString());
        }
        packingSessionLineDTO.setName(line.getName());
        // Stations are taken from getStations() here, while toPackingSessionLineDTO reads the
        // station map's values instead.
        packingSessionLineDTO.setStations(toPackingSessionStationDTOs(line.getStations()));
        // Each of the three per-source result maps goes through its own helper, each of which
        // returns null for a null map.
        packingSessionLineDTO.setScaleResults(uUIDScaleTotalsTypeMapToResultsDTO(line.getScaleResults()));
        packingSessionLineDTO.setBarcodeResults(uUIDBarcodeTotalsTypeMapToResultsDTO(line.getBarcodeResults()));
        packingSessionLineDTO.setWasteResults(uUIDWasteTotalsTypeMapToResultsDTO(line.getWasteResults()));

        return packingSessionLineDTO;
    }

    /**
     * Flattens a material and its single image record into one MaterialDTO. The image fields are
     * read through the private materialImages helpers, which give null, or 0 for the required
     * count, when the material has no image. A material without an image therefore yields a DTO
     * with only id, name, category and required set.
     */
    @Override
    public MaterialDTO toMaterialList(Material<?> material) {
        if (material == null) {
            return null;
        }

        MaterialDTO materialDTO = new MaterialDTO();

        if (material.getId() != null) {
            materialDTO.setId(material.getId().toString());
        }
        UUID id = materialImagesId(material);
        if (id != null) {
            materialDTO.setImageId(id.toString());
        }
        // The image values are boxed, so the guard keeps a missing value away from the setter and
        // leaves the DTO's starting value in place.
        Integer checksum = materialImagesChecksum(material);
        if (checksum != null) {
            materialDTO.setChecksum(checksum);
        }
        Integer originalFileChecksum = materialImagesOriginalFileChecksum(material);
        if (originalFileChecksum != null) {
            materialDTO.setOriginalFileChecksum(originalFileChecksum);
        }
        Integer fileSize = materialImagesFileSize(material);
        if (fileSize != null) {
            materialDTO.setSize(fileSize);
        }
        Integer imageNumber = materialImagesImageNumber(material);
        if (imageNumber != null) {
            // The image number travels in the DTO's file field; materialDTOToMaterialImage reads
            // it back from the same field.
            materialDTO.setFile(imageNumber);
        }
        materialDTO.setExtension(materialImagesExtension(material));
        // Required comes from the image's missing-grader count and falls back to 0 with no image,
        // so unlike the other image fields it is always written.
        materialDTO.setRequired(materialImagesMissingGraders(material));
        materialDTO.setName(material.getName());
        if (material.getMaterialCategoryId() != null) {
            materialDTO.setMaterialCategoryId(material.getMaterialCategoryId().toString());
        }

        return materialDTO;
    }

    /**
     * Inverse of toMaterialList: rebuilds the nested image from the flat DTO and parses the string
     * ids back into UUIDs. UUID.fromString throws IllegalArgumentException on malformed text, so a
     * bad id, image id or category id aborts the whole mapping.
     */
    @Override
    public Material toMaterial(MaterialDTO materialDTO) {
        if (materialDTO == null) {
            return null;
        }

        Material material = new Material();

        // The image is built from the whole DTO before any id is checked, so a non-null DTO always
        // gets a non-null image object, even when it carried no image fields.
        material.setImages(materialDTOToMaterialImage(materialDTO));
        if (materialDTO.getId() != null) {
            material.setId(UUID.fromString(materialDTO.getId()));
        }
        material.setName(materialDTO.getName());
        if (materialDTO.getImageId() != null) {
            // The image id is stored in two places: on the material here, and on the nested image
            // inside materialDTOToMaterialImage.
            material.setImageId(UUID.fromString(materialDTO.getImageId()));
        }
        if (materialDTO.getMaterialCategoryId() != null) {
            material.setMaterialCategoryId(UUID.fromString(materialDTO.getMaterialCategoryId()));
        }

        return material;
    }

    /**
     * Maps a grader into the row used for station selection, carrying both its grader and station
     * numbers plus the enabled and selected flags.
     */
    @Override
    public StationSelectDTO toGraderSelectDTO(Grader grader) {
        if (grader == null) {
            return null;
        }

        StationSelectDTO stationSelectDTO = new StationSelectDTO();

        if (grader.getId() != null) {
            stationSelectDTO.setId(grader.getId().toString());
        }
        stationSelectDTO.setGraderNumber(grader.getGraderNumber());
        stationSelectDTO.setStationNumber(grader.getStationNumber());
        stationSelectDTO.setEnabled(grader.isEnabled());
        stationSelectDTO.setSelected(grader.isSelected());
        // The status is sent as the enum constant's declared name; a null status leaves the DTO
        // field unset.
        if (grader.getStatus() != null) {
            stationSelectDTO.setStatus(grader.getStatus().name());
        }
        stationSelectDTO.setStationFullName(grader.getStationFullName());
        stationSelectDTO.setStationShortName(grader.getStationShortName());

        return stationSelectDTO;
    }

    /**
     * Maps each grader in the collection's iteration order into a list sized to the collection. A
     * null element becomes a null entry because toGraderSelectDTO returns null for it, and an
     * empty collection gives an empty list, not null.
     */
    @Override
    public List<StationSelectDTO> toGradersSelectList(Collection<Grader> collection) {
        if (collection == null) {
            return null;
        }

        List<StationSelectDTO> list = new ArrayList<StationSelectDTO>(collection.size());
        for (Grader grader : collection) {
            list.add(toGraderSelectDTO(grader));
        }

        return list;
    }

    /**
     * Copies a station's scale, barcode and waste figures, plus its identity and line name, into
     * the station detail view. Scale totals go to the weighed fields and barcode totals to the
     * scanned fields, so boxes counted by the scale and by scanning are kept apart.
     */
    @Override
    public StationDetailsDTO toStationDetailDTO(Station station) {
        if (station == null) {
            return null;
        }

        StationDetailsDTO stationDetailsDTO = new StationDetailsDTO();

        // Each weighed value comes from the station's scale getters, for example
        // getScaleTotalBoxes for weighed boxes and getScaleTotalEkwCount for the weighed count.
        stationDetailsDTO.setWeighedBoxes(station.getScaleTotalBoxes());
        stationDetailsDTO.setWeighedPallets(station.getScaleTotalPallets());
        stationDetailsDTO.setWeighedEkwEquivalent(station.getWeighedEkwEquivalent());
        stationDetailsDTO.setWastePercentageScale(station.getScaleWastePercentage());
        stationDetailsDTO.setWastePercentageBarcode(station.getBarcodeWastePercentage());
        stationDetailsDTO.setTotalWasteWeight(station.getTotalWasteWeight());
        stationDetailsDTO.setWeighedEkwCount(station.getScaleTotalEkwCount());
        stationDetailsDTO.setScannedEkwCount(station.getScannedEkwCount());
        // The scanned side reads the barcode getters the same way: getBarcodeTotalBoxes for boxes
        // and getBarcodeTotalCount for the scanned total.
        stationDetailsDTO.setScannedBoxes(station.getBarcodeTotalBoxes());
        stationDetailsDTO.setScannedPallets(station.getBarcodeTotalPallets());
        stationDetailsDTO.setScannedEkwEquivalent(station.getScannedEkwEquivalent());
        stationDetailsDTO.setTotalScannedCount(station.getBarcodeTotalCount());
        stationDetailsDTO.setTotalWeighedWeight(station.getTotalWeighedWeight());
        if (station.getId() != null) {
            stationDetailsDTO.setId(station.getId().toString());
        }
        stationDetailsDTO.setGraderNumber(station.getGraderNumber());
        stationDetailsDTO.setStationNumber(station.getStationNumber());
        stationDetailsDTO.setStationFullName(station.getStationFullName());
        stationDetailsDTO.setStationShortName(station.getStationShortName());
        stationDetailsDTO.setStaffCountAtStation(station.getStaffCountAtStation());
        stationDetailsDTO.setLineName(station.getLineName());
        stationDetailsDTO.setTotalScannedWeight(station.getTotalScannedWeight());
        stationDetailsDTO.setTotalWasteCount(station.getTotalWasteCount());
        stationDetailsDTO.setTimeOfLateScannedTransaction(station.getTimeOfLateScannedTransaction());
        stationDetailsDTO.setTotalWeighedCount(station.getTotalWeighedCount());
        stationDetailsDTO.setTimeOfLastWeighedTransaction(station.getTimeOfLastWeighedTransaction());

        return stationDetailsDTO;
    }

    /**
     * Follows the same element-wise pattern as toGradersSelectList: order is kept, and null
     * elements become null entries.
     */
    @Override
    public List<StationDetailsDTO> toStationDetailDTOs(List<Station> stations) {
        if (stations == null) {
            return null;
        }

        List<StationDetailsDTO> list = new ArrayList<StationDetailsDTO>(stations.size());
        for (Station station : stations) {
            list.add(toStationDetailDTO(station));
        }

        return list;
    }

    /**
     * Full instruction group view. Each of the five fixed instruction slots is mapped on its own
     * through toSessionLineInstruction, so an empty slot stays null without affecting the others.
     * Compare toPackingSessionGroupDTO, which sends only id, checksum and name.
     */
    @Override
    public PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup group) {
        if (group == null) {
            return null;
        }

        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();

        packInstructionGroupDTO.setId(group.getId());
        packInstructionGroupDTO.setInstruction1(toSessionLineInstruction(group.getInstruction1()));
        packInstructionGroupDTO.setInstruction2(toSessionLineInstruction(group.getInstruction2()));
        packInstructionGroupDTO.setInstruction3(toSessionLineInstruction(group.getInstruction3()));
        packInstructionGroupDTO.setInstruction4(toSessionLineInstruction(group.getInstruction4()));
        packInstructionGroupDTO.setInstruction5(toSessionLineInstruction(group.getInstruction5()));
        // The checksum is copied from the group as it is; nothing here computes it.
        packInstructionGroupDTO.setChecksum(group.getChecksum());

        return packInstructionGroupDTO;
    }

    /**
     * Rebuilds a group from its DTO by passing each of the five slots through toPackInstruction on
     * its own. An empty slot stays null, and a malformed value in any slot stops the whole
     * mapping.
     */
    @Override
    public PackInstructionGroup toPackingGroup(PackInstructionGroupDTO groupDTO) {
        if (groupDTO == null) {
            return null;
        }

        PackInstructionGroup packInstructionGroup = new PackInstructionGroup();

        packInstructionGroup.setId(groupDTO.getId());
        packInstructionGroup.setInstruction1(toPackInstruction(groupDTO.getInstruction1()));
        packInstructionGroup.setInstruction2(toPackInstruction(groupDTO.getInstruction2()));
        packInstructionGroup.setInstruction3(toPackInstruction(groupDTO.getInstruction3()));
        packInstructionGroup.setInstruction4(toPackInstruction(groupDTO.getInstruction4()));
        packInstructionGroup.setInstruction5(toPackInstruction(groupDTO.getInstruction5()));

        return packInstructionGroup;
    }

    /**
     * Builds the full instruction DTO sent with a line: limits, unit and bonus figures, up to
     * three material images, the missing-grader details, and the overall and per-day barcode
     * summaries. Each nested value goes through its own mapper, so a null image, summary, list or
     * map comes out as null.
     */
    @Override
    public PackInstructionDTO toSessionLineInstruction(PackInstruction packInstruction) {
        if (packInstruction == null) {
            return null;
        }

        PackInstructionDTO packInstructionDTO = new PackInstructionDTO();

        // Each missing-grader entry is copied field by field in list order by the helper near the
        // end of the class.
        packInstructionDTO.setMissingGraderInformation(instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(packInstruction.getMissingGraderInformation()));
        packInstructionDTO.setId(packInstruction.getId());
        packInstructionDTO.setName(packInstruction.getName());
        // The numeric file number is sent as text: 7 becomes "7". toPackInstruction parses it back
        // with Integer.parseInt.
        if (packInstruction.getFileNumber() != null) {
            packInstructionDTO.setFileNumber(String.valueOf(packInstruction.getFileNumber()));
        }
        packInstructionDTO.setDeleted(packInstruction.isDeleted());
        packInstructionDTO.setChecksum(packInstruction.getChecksum());
        packInstructionDTO.setDescription(packInstruction.getDescription());
        packInstructionDTO.setBerryWeight(packInstruction.getBerryWeight());
        packInstructionDTO.setBerrySizeLow(packInstruction.getBerrySizeLow());
        packInstructionDTO.setBerrySizeHigh(packInstruction.getBerrySizeHigh());
        packInstructionDTO.setLowLimit(packInstruction.getLowLimit());
        packInstructionDTO.setHighLimit(packInstruction.getHighLimit());
        packInstructionDTO.setUnitWeight(packInstruction.getUnitWeight());
        packInstructionDTO.setUnitsPerPallet(packInstruction.getUnitsPerPallet());
        packInstructionDTO.setUnitsPerBox(packInstruction.getUnitsPerBox());
        packInstructionDTO.setCentsBonusPerStaffMember(packInstruction.getCentsBonusPerStaffMember());
        packInstructionDTO.setTokenRating(packInstruction.getTokenRating());
        packInstructionDTO.setTokenEkwRate(packInstruction.getTokenEkwRate());
        packInstructionDTO.setTareLowLimit(packInstruction.getTareLowLimit());
        packInstructionDTO.setTareHighLimit(packInstruction.getTareHighLimit());
        packInstructionDTO.setLockoutLowLimit(packInstruction.getLockoutLowLimit());
        packInstructionDTO.setLockoutDelay(packInstruction.getLockoutDelay());
        packInstructionDTO.setMissingGraders(packInstruction.getMissingGraders());
        // The three images go through toMaterialList, so each slot flattens its own image record,
        // and an absent image slot maps to null.
        packInstructionDTO.setImage1(toMaterialList(packInstruction.getImage1()));
        packInstructionDTO.setImage2(toMaterialList(packInstruction.getImage2()));
        packInstructionDTO.setImage3(toMaterialList(packInstruction.getImage3()));
        packInstructionDTO.setSummary(toBarcodeBatchSummaryDTO(packInstruction.getSummary()));
        // Daily summaries keep the source map's iteration order, so a date-sorted map on the
        // domain side stays in date order in the DTO.
        packInstructionDTO.setDailySummaries(localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(packInstruction.getDailySummaries()));
        packInstructionDTO.setBoxCountWarning(packInstruction.getBoxCountWarning());
        packInstructionDTO.setBoxCountReached(packInstruction.getBoxCountReached());
        packInstructionDTO.setPalletCountWarning(packInstruction.getPalletCountWarning());
        packInstructionDTO.setPalletCountReached(packInstruction.getPalletCountReached());
        packInstructionDTO.setTotalPrinted(packInstruction.getTotalPrinted());
        packInstructionDTO.setTotalScanned(packInstruction.getTotalScanned());

        return packInstructionDTO;
    }

    /**
     * Rebuilds a PackInstruction from its DTO. Most numeric fields are copied only when present,
     * so an omitted field keeps the value a new PackInstruction starts with instead of being
     * overwritten with null. The missing-grader details and the printed and scanned totals are not
     * read from the DTO.
     */
    @Override
    public PackInstruction toPackInstruction(PackInstructionDTO instructionDTO) {
        if (instructionDTO == null) {
            return null;
        }

        PackInstruction packInstruction = new PackInstruction();

        // Images are converted before any scalar field. toMaterial can throw on a malformed UUID,
        // so a bad image id stops the mapping at this point.
        packInstruction.setImage1(toMaterial(instructionDTO.getImage1()));
        packInstruction.setImage2(toMaterial(instructionDTO.getImage2()));
        packInstruction.setImage3(toMaterial(instructionDTO.getImage3()));
        packInstruction.setDescription(instructionDTO.getDescription());
        packInstruction.setId(instructionDTO.getId());
        packInstruction.setName(instructionDTO.getName());
        if (instructionDTO.getBerryWeight() != null) {
            packInstruction.setBerryWeight(instructionDTO.getBerryWeight());
        }
        if (instructionDTO.getBerrySizeLow() != null) {
            packInstruction.setBerrySizeLow(instructionDTO.getBerrySizeLow());
        }
        if (instructionDTO.getBerrySizeHigh() != null) {
            packInstruction.setBerrySizeHigh(instructionDTO.getBerrySizeHigh());
        }
        if (instructionDTO.getLowLimit() != null) {
            packInstruction.setLowLimit(instructionDTO.getLowLimit());
        }
        if (instructionDTO.getHighLimit() != null) {
            packInstruction.setHighLimit(instructionDTO.getHighLimit());
        }
        if (instructionDTO.getFileNumber() != null) {
            // Integer.parseInt turns "7" into 7 but throws NumberFormatException for text such as
            // "7a" or an empty string, and the exception reaches the caller.
            packInstruction.setFileNumber(Integer.parseInt(instructionDTO.getFileNumber()));
        }
        if (instructionDTO.getUnitWeight() != null) {
            packInstruction.setUnitWeight(instructionDTO.getUnitWeight());
        }
        if (instructionDTO.getUnitsPerPallet() != null) {
            packInstruction.setUnitsPerPallet(instructionDTO.getUnitsPerPallet());
        }
        if (instructionDTO.getUnitsPerBox() != null) {
            packInstruction.setUnitsPerBox(instructionDTO.getUnitsPerBox());
        }
        if (instructionDTO.getCentsBonusPerStaffMember() != null) {
            packInstruction.setCentsBonusPerStaffMember(instructionDTO.getCentsBonusPerStaffMember());
        }
        if (instructionDTO.getTokenRating() != null) {
            packInstruction.setTokenRating(instructionDTO.getTokenRating());
        }
        if (instructionDTO.getTokenEkwRate() != null) {
            packInstruction.setTokenEkwRate(instructionDTO.getTokenEkwRate());
        }
        if (instructionDTO.getTareLowLimit() != null) {
            packInstruction.setTareLowLimit(instructionDTO.getTareLowLimit());
        }
        if (instructionDTO.getTareHighLimit() != null) {
            packInstruction.setTareHighLimit(instructionDTO.getTareHighLimit());
        }
        if (instructionDTO.getLockoutLowLimit() != null) {
            packInstruction.setLockoutLowLimit(instructionDTO.getLockoutLowLimit());
        }
        if (instructionDTO.getLockoutDelay() != null) {
            packInstruction.setLockoutDelay(instructionDTO.getLockoutDelay());
        }
        // Unlike the guarded fields above, the checksum is passed on even when the DTO holds null.
        packInstruction.setChecksum(instructionDTO.getChecksum());
        if (instructionDTO.getDeleted() != null) {
            packInstruction.setDeleted(instructionDTO.getDeleted());
        }
        if (instructionDTO.getMissingGraders() != null) {
            packInstruction.setMissingGraders(instructionDTO.getMissingGraders());
        }
        // The summary passes through toBarcodeBatchSummary, which gives null only for a null DTO
        // summary.
        packInstruction.setSummary(toBarcodeBatchSummary(instructionDTO.getSummary()));
        // Whatever order the DTO's map has, the entries are re-sorted into a TreeMap keyed by
        // LocalDate, so daily summaries come back earliest day first.
        packInstruction.setDailySummaries(localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(instructionDTO.getDailySummaries()));
        packInstruction.setBoxCountWarning(instructionDTO.getBoxCountWarning());
        packInstruction.setBoxCountReached(instructionDTO.getBoxCountReached());
        packInstruction.setPalletCountWarning(instructionDTO.getPalletCountWarning());
        packInstruction.setPalletCountReached(instructionDTO.getPalletCountReached());

        return packInstruction;
    }

    /**
     * Aggregates a whole session's totals. The target comes from the bonus structure's unit count
     * widened to double, so 120 becomes 120.0; with no bonus structure the target is left unset.
     * Of the toResultsDTO overloads, only this one fills the per-hour series, through
     * getPerHourTotals and getPerHourBarcodeTotals.
     */
    @Override
    public ResultsDTO toResultsDTO(PackingSession<?> results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        if (results.getId() != null) {
            resultsDTO.setPackingSessionId(results.getId().toString());
        }
        Integer numberOfUnitsOfTargetReachEKW = resultsBonusStructureNumberOfUnitsOfTargetReachEKW(results);
        if (numberOfUnitsOfTargetReachEKW != null) {
            resultsDTO.setTarget(numberOfUnitsOfTargetReachEKW.doubleValue());
        }
        // Scanned fields read the session's barcode totals and weighed fields its scale totals,
        // kept side by side in one DTO.
        resultsDTO.setScannedUnits(results.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(results.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(results.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(results.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(results.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(results.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(results.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(results.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(results.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getScaleTotalBonusCents());
        // The (int) casts narrow the session's waste and transaction counts to int for the DTO.
        resultsDTO.setTotalWasteCount((int) results.getWasteTotalCount());
        resultsDTO.setTotalWasteWeight(results.getWasteTotalKg());
        resultsDTO.setWastePercentageScale(results.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(results.getBarcodeWastePercentage());
        resultsDTO.setTimeOfFirstWeighedTransaction(results.getTimeOfFirstWeighedTransaction());
        resultsDTO.setTimeOfFirstScannedTransaction(results.getTimeOfFirstScannedTransaction());
        resultsDTO.setPerHourWeighedTotals(getPerHourTotals(results));
        resultsDTO.setPerHourScannedTotals(getPerHourBarcodeTotals(results));
        resultsDTO.setTotalScannedCount((int) results.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount((int) results.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());

        return resultsDTO;
    }

    /**
     * Line-level counterpart of the session overload. It fills the same scanned, weighed and waste
     * fields, but takes the target straight from the line and sets no first-transaction times or
     * per-hour series.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionLine results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTarget(results.getTargetEkw());
        resultsDTO.setScannedUnits(results.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(results.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(results.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(results.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(results.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(results.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(results.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(results.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(results.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getScaleTotalBonusCents());
        resultsDTO.setTotalWasteCount((int) results.getWasteTotalCount());
        resultsDTO.setTotalWasteWeight(results.getWasteTotalKg());
        resultsDTO.setWastePercentageScale(results.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(results.getBarcodeWastePercentage());
        resultsDTO.setTotalScannedCount((int) results.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount((int) results.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());

        return resultsDTO;
    }

    /**
     * Station-level counterpart. It reads the waste weight from getTotalWasteWeight, where the
     * session and line versions use getWasteTotalKg, and copies the scanned count without a cast.
     */
    @Override
    public ResultsDTO toResultsDTO(Station<?> results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTarget(results.getTargetEkw());
        resultsDTO.setScannedUnits(results.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(results.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(results.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(results.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(results.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(results.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(results.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(results.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(results.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getScaleTotalBonusCents());
        resultsDTO.setTotalWasteCount((int) results.getWasteTotalCount());
        resultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        resultsDTO.setWastePercentageScale(results.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(results.getBarcodeWastePercentage());
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount((int) results.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());

        return resultsDTO;
    }

    /**
     * Fills only the scanned side and the target from one barcode totals record; weighed and waste
     * fields stay unset. Timestamps pass through toLocalDateTime before they are stored.
     */
    @Override
    public ResultsDTO toResultsDTO(BarcodeTotalsType results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setScannedUnits(results.getUnitCount());
        resultsDTO.setScannedBoxes(results.getScannedBoxes());
        resultsDTO.setScannedPallets(results.getScannedPallets());
        resultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        resultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        resultsDTO.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));

        return resultsDTO;
    }

    /**
     * Scale counterpart: fills the weighed fields, the locks and the target from one scale totals
     * record, and leaves the scanned and waste fields unset.
     */
    @Override
    public ResultsDTO toResultsDTO(ScaleTotalsType results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setWeighedUnits(results.getUnitCount());
        resultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        resultsDTO.setWeighedPallets(results.getWeighedPallets());
        resultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        // Locks are set only by this overload, updateWithScale and the SessionTotals overload; the
        // others leave them unset.
        resultsDTO.setLocks(results.getLocks());
        resultsDTO.setTarget(results.getTarget());

        return resultsDTO;
    }

    /**
     * Waste counterpart: only the waste count and weight, the target and the first weighed time
     * are set.
     */
    @Override
    public ResultsDTO toResultsDTO(WasteTotalsType results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalWasteCount(results.getUnitCount());
        resultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));

        return resultsDTO;
    }

    /**
     * Writes barcode figures into an existing DTO instead of creating one, so values already
     * placed there from other sources are kept. A null totals record leaves the DTO unchanged, but
     * resultsDTO itself is not checked for null. This method and updateWithScale both set the
     * target and the first weighed time, so whichever runs last decides those two values.
     */
    @Override
    public void updateWithBarcode(ResultsDTO resultsDTO, BarcodeTotalsType results) {
        if (results == null) {
            return;
        }

        resultsDTO.setScannedUnits(results.getUnitCount());
        resultsDTO.setScannedBoxes(results.getScannedBoxes());
        resultsDTO.setScannedPallets(results.getScannedPallets());
        resultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        resultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        resultsDTO.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
    }

    /**
     * Scale counterpart of updateWithBarcode. It touches only the weighed fields, the locks, the
     * target and the first weighed time, and a null record leaves the DTO unchanged.
     */
    @Override
    public void updateWithScale(ResultsDTO resultsDTO, ScaleTotalsType results) {
        if (results == null) {
            return;
        }

        resultsDTO.setWeighedUnits(results.getUnitCount());
        resultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        resultsDTO.setWeighedPallets(results.getWeighedPallets());
        resultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        resultsDTO.setLocks(results.getLocks());
        resultsDTO.setTarget(results.getTarget());
    }

    /**
     * Copies a precomputed totals snapshot in full, converting both first-transaction times
     * through toLocalDateTime. Of these mappers, only this one sets the weight percentages.
     */
    @Override
    public ResultsDTO toResultsDTO(SessionTotals results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        resultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        resultsDTO.setTotalWasteCount(results.getTotalWasteCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());
        resultsDTO.setTotalWasteWeight(results.getTotalWasteWeight());
        resultsDTO.setScannedEkwCount(results.getScannedEkwCount());
        resultsDTO.setWeighedEkwCount(results.getWeighedEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getScannedEkwEquivalent());
        resultsDTO.setWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        resultsDTO.setLocks(results.getLocks());
        resultsDTO.setTarget(results.getTarget());
        resultsDTO.setScannedBonusEkw(results.getScannedBonusEkw());
        resultsDTO.setScannedBonusCents(results.getScannedBonusCents());
        resultsDTO.setWeighedBonusEkw(results.getWeighedBonusEkw());
        resultsDTO.setWeighedBonusCents(results.getWeighedBonusCents());
        resultsDTO.setWeighedUnits(results.getWeighedUnits());
        resultsDTO.setWeighedBoxes(results.getWeighedBoxes());
        resultsDTO.setWeighedPallets(results.getWeighedPallets());
        resultsDTO.setScannedUnits(results.getScannedUnits());
        resultsDTO.setScannedBoxes(results.getScannedBoxes());
        resultsDTO.setScannedPallets(results.getScannedPallets());
        resultsDTO.setTimeOfFirstWeighedTransaction(toLocalDateTime(results.getTimeOfFirstWeighedTransaction()));
        resultsDTO.setTimeOfFirstScannedTransaction(toLocalDateTime(results.getTimeOfFirstScannedTransaction()));
        resultsDTO.setWastePercentageScale(results.getWastePercentageScale());
        resultsDTO.setWastePercentageBarcode(results.getWastePercentageBarcode());
        resultsDTO.setWeightPercentageScale(results.getWeightPercentageScale());
        resultsDTO.setWeightPercentageBarcode(results.getWeightPercentageBarcode());

        return resultsDTO;
    }

    /**
     * Copies the created and scanned barcode counts for one batch summary.
     */
    @Override
    public BarcodeBatchSummaryDTO toBarcodeBatchSummaryDTO(BarcodeBatchSummary summary) {
        if (summary == null) {
            return null;
        }

        BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();

        barcodeBatchSummaryDTO.setBarcodesCreated(summary.getBarcodesCreated());
        barcodeBatchSummaryDTO.setBarcodesScanned(summary.getBarcodesScanned());

        return barcodeBatchSummaryDTO;
    }

    /**
     * A non-null DTO yields a new BarcodeBatchSummary from its no-argument constructor; a null DTO
     * yields null.
     */
    @Override
    public BarcodeBatchSummary toBarcodeBatchSummary(BarcodeBatchSummaryDTO summaryDTO) {
        if (summaryDTO == null) {
            return null;
        }

        BarcodeBatchSummary barcodeBatchSummary = new BarcodeBatchSummary();

        return barcodeBatchSummary;
    }

    /**
     * Top-level session view. Results come from the PackingSession overload of toResultsDTO, so
     * they include the bonus target and the per-hour series. The lines come from the session's
     * line map.
     */
    @Override
    public PackingSessionDTO toPackingSessionDTO(PackingSession<?> session) {
        if (session == null) {
            return null;
        }

        PackingSessionDTO packingSessionDTO = new PackingSessionDTO();

        packingSessionDTO.setId(session.getId());
        // The DTO's name field is filled from the session's report name.
        packingSessionDTO.setName(session.getReportName());
        packingSessionDTO.setPlanningDate(session.getPlanningDate());
        packingSessionDTO.setStartDate(session.getStartDate());
        packingSessionDTO.setEndDate(session.getEndDate());
        if (session.getStatus() != null) {
            packingSessionDTO.setStatus(session.getStatus().name());
        }
        packingSessionDTO.setResults(toResultsDTO(session));
        // The map's values are copied into a new ArrayList in the map's iteration order, because
        // the line mapper takes a List rather than a Collection.
        packingSessionDTO.setLines(toPackingSessionLineDTOs(new ArrayList<>(session.getLineMap().values())));

        return packingSessionDTO;
    }

    /**
     * Summary line view used inside a session. The assigned group is reduced to id, checksum and
     * name, stations come from the line's station map, and results are the line's aggregated
     * totals.
     */
    @Override
    public PackingSessionLineDTO toPackingSessionLineDTO(SessionLine line) {
        if (line == null) {
            return null;
        }

        PackingSessionLineDTO packingSessionLineDTO = new PackingSessionLineDTO();

        if (line.getId() != null) {
            packingSessionLineDTO.setId(line.getId().toString());
        }
        packingSessionLineDTO.setName(line.getName());
        // A line with no assigned group gets a null group summary, because
        // toPackingSessionGroupDTO returns null for null.
        packingSessionLineDTO.setPackInstructionGroupDTO(toPackingSessionGroupDTO(line.getAssignedPackInstructionGroup()));
        packingSessionLineDTO.setStations(toPackingSessionStationDTOs(new ArrayList<>(line.getStationsMap().values())));
        packingSessionLineDTO.setResults(toResultsDTO(line));

        return packingSessionLineDTO;
    }

    /**
     * Light group summary holding only id, checksum and detail name; none of the five instruction
     * slots is mapped.
     */
    @Override
    public PackInstructionGroupDTO toPackingSessionGroupDTO(PackInstructionGroup group) {
        if (group == null) {
            return null;
        }

        PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();

        packInstructionGroupDTO.setId(group.getId());
        packInstructionGroupDTO.setChecksum(group.getChecksum());
        packInstructionGroupDTO.setName(group.getDetailName());

        return packInstructionGroupDTO;
    }

    /**
     * Station row within a session. The status is the station's user state as returned, not an
     * enum name, and the results come from the Station overload of toResultsDTO.
     */
    @Override
    public PackingSessionStationDTO toPackingSessionStationDTO(Station<?> station) {
        if (station == null) {
            return null;
        }

        PackingSessionStationDTO packingSessionStationDTO = new PackingSessionStationDTO();

        packingSessionStationDTO.setId(station.getId());
        packingSessionStationDTO.setStationNumber(station.getStationNumber());
        packingSessionStationDTO.setGraderNumber(station.getGraderNumber());
        packingSessionStationDTO.setStaffCountAtStation(station.getStaffCountAtStation());
        packingSessionStationDTO.setStatus(station.getStationUserState());
        packingSessionStationDTO.setStationFullName(station.getStationFullName());
        packingSessionStationDTO.setStationShortName(station.getStationShortName());
        packingSessionStationDTO.setResults(toResultsDTO(station));

        return packingSessionStationDTO;
    }

    /**
     * Null-safe path to the assigned group's mapped instructions. It returns the group's own list
     * object, so the caller maps it without changing it.
     */
    private List<PackInstruction> lineAssignedPackInstructionGroupMappedInstructions(SessionLine sessionLine) {
        PackInstructionGroup assignedPackInstructionGroup = sessionLine.getAssignedPackInstructionGroup();
        if (assignedPackInstructionGroup == null) {
            return null;
        }
        List<PackInstruction> mappedInstructions = assignedPackInstructionGroup.getMappedInstructions();

        return mappedInstructions;
    }

    /**
     * Maps each instruction with the full toSessionLineInstruction, in list order, into a list
     * sized to the input; null elements become null entries.
     */
    protected List<PackInstructionDTO> packInstructionListToPackInstructionDTOList(List<PackInstruction> list) {
        if (list == null) {
            return null;
        }

        List<PackInstructionDTO> list1 = new ArrayList<PackInstructionDTO>(list.size());
        for (PackInstruction packInstruction : list) {
            list1.add(toSessionLineInstruction(packInstruction));
        }

        return list1;
    }

    protected ResultsDTO uUIDScaleTotalsTypeMapToResultsDTO(Map<UUID, ScaleTotalsType> map) {
        if (map == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    protected ResultsDTO uUIDBarcodeTotalsTypeMapToResultsDTO(Map<UUID, BarcodeTotalsType> map) {
        if (map == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    protected ResultsDTO uUIDWasteTotalsTypeMapToResultsDTO(Map<UUID, WasteTotalsType> map) {
        if (map == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        return resultsDTO;
    }

    /**
     * Each materialImages helper re-reads material.getImages() and returns null when there is no
     * image, so toMaterialList can test every field on its own.
     */
    private UUID materialImagesId(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getId();
    }

    private Integer materialImagesChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getChecksum();
    }

    private Integer materialImagesOriginalFileChecksum(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getOriginalFileChecksum();
    }

    private Integer materialImagesFileSize(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getFileSize();
    }

    private Integer materialImagesImageNumber(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getImageNumber();
    }

    private String materialImagesExtension(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return null;
        }
        return images.getExtension();
    }

    /**
     * Returns a primitive 0 for a missing image, so the DTO's required count reads 0 rather than
     * staying unset.
     */
    private int materialImagesMissingGraders(Material<?> material) {
        MaterialImage<?> images = material.getImages();
        if (images == null) {
            return 0;
        }
        return images.getMissingGraders();
    }

    /**
     * Builds the nested image from the flat DTO fields: the DTO's file field becomes the image
     * number and its required field the missing-grader count, mirroring toMaterialList. A
     * malformed image id throws from UUID.fromString.
     */
    protected MaterialImage materialDTOToMaterialImage(MaterialDTO materialDTO) {
        if (materialDTO == null) {
            return null;
        }

        MaterialImage materialImage = new MaterialImage();

        if (materialDTO.getImageId() != null) {
            materialImage.setId(UUID.fromString(materialDTO.getImageId()));
        }
        materialImage.setChecksum(materialDTO.getChecksum());
        materialImage.setOriginalFileChecksum(materialDTO.getOriginalFileChecksum());
        materialImage.setFileSize(materialDTO.getSize());
        materialImage.setImageNumber(materialDTO.getFile());
        materialImage.setExtension(materialDTO.getExtension());
        materialImage.setMissingGraders(materialDTO.getRequired());

        return materialImage;
    }

    /**
     * Field-for-field copy of one missing-grader entry, including station, grader, line, status
     * and note.
     */
    protected InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(InstructionMissingGraderDetails instructionMissingGraderDetails) {
        if (instructionMissingGraderDetails == null) {
            return null;
        }

        InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsDTO = new InstructionMissingGraderDetailsDTO();

        instructionMissingGraderDetailsDTO.setStationNumber(instructionMissingGraderDetails.getStationNumber());
        instructionMissingGraderDetailsDTO.setGraderId(instructionMissingGraderDetails.getGraderId());
        instructionMissingGraderDetailsDTO.setGraderNumber(instructionMissingGraderDetails.getGraderNumber());
        instructionMissingGraderDetailsDTO.setLineId(instructionMissingGraderDetails.getLineId());
        instructionMissingGraderDetailsDTO.setLineName(instructionMissingGraderDetails.getLineName());
        instructionMissingGraderDetailsDTO.setStatus(instructionMissingGraderDetails.getStatus());
        instructionMissingGraderDetailsDTO.setNote(instructionMissingGraderDetails.getNote());

        return instructionMissingGraderDetailsDTO;
    }

    /**
     * Maps each entry in list order into a list sized to the input; null elements become null
     * entries, and an empty list stays empty.
     */
    protected List<InstructionMissingGraderDetailsDTO> instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(List<InstructionMissingGraderDetails> list) {
        if (list == null) {
            return null;
        }

        List<InstructionMissingGraderDetailsDTO> list1 = new ArrayList<InstructionMissingGraderDetailsDTO>(list.size());
        for (InstructionMissingGraderDetails instructionMissingGraderDetails : list) {
            list1.add(instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(instructionMissingGraderDetails));
        }

        return list1;
    }

    /**
     * LinkedHashMap.newLinkedHashMap sizes the map for the expected number of entries and keeps
     * the source map's iteration order. Keys are reused as they are, and each value goes through
     * toBarcodeBatchSummaryDTO, so a null value stays null.
     */
    protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(Map<LocalDate, BarcodeBatchSummary> map) {
        if (map == null) {
            return null;
        }

        Map<LocalDate, BarcodeBatchSummaryDTO> map1 = LinkedHashMap.newLinkedHashMap(map.size());

        for (Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet()) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummaryDTO value = toBarcodeBatchSummaryDTO(entry.getValue());
            map1.put(key, value);
        }

        return map1;
    }

    /**
     * Keys are reused as they are, and the TreeMap orders them by LocalDate, with an earlier day
     * before a later one. A null key would make TreeMap.put throw NullPointerException under
     * natural ordering.
     */
    protected TreeMap<LocalDate, BarcodeBatchSummary> localDateBarcodeBatchSummaryDTOMapToLocalDateBarcodeBatchSummaryTreeMap(Map<LocalDate, BarcodeBatchSummaryDTO> map) {
        if (map == null) {
            return null;
        }

        TreeMap<LocalDate, BarcodeBatchSummary> treeMap = new TreeMap<LocalDate, BarcodeBatchSummary>();

        for (Map.Entry<LocalDate, BarcodeBatchSummaryDTO> entry : map.entrySet()) {
            LocalDate key = entry.getKey();
            BarcodeBatchSummary value = toBarcodeBatchSummary(entry.getValue());
            treeMap.put(key, value);
        }

        return treeMap;
    }

    /**
     * Reads the target unit count from the session's bonus structure, returning null when there is
     * none, so toResultsDTO can leave the target unset.
     */
    private Integer resultsBonusStructureNumberOfUnitsOfTargetReachEKW(PackingSession<?> packingSession) {
        PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
        if (bonusStructure == null) {
            return null;
        }
        return bonusStructure.getNumberOfUnitsOfTargetReachEKW();
    }
}
