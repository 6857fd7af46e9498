/*
 * Shrinks stored material images that are larger than UWEConstants.maxFileSize by re-encoding them
 * as JPEG at falling quality, and runs as an ordered system update. update resolves the
 * GraderSystem system and its identity token, loads the farm id-to-name map, and walks farms, then
 * their material categories, then each material, strictly one after another through chained Unis.
 * For each material the image bytes are loaded from its resource item. An oversized image is
 * compressed, checked to see that it still decodes, then written back through the materials
 * service, and the farm is saved. The Farm object is threaded through the chain, so each material
 * step receives the farm returned by the step before it, and a failure on one material is logged
 * and skipped rather than ending the run.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.CallScopeProperties;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.UWEConstants;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IMaterialsService;

@SortedUpdate(sortOrder = 734, taskCount = 5, force = false)
@Log4j2
public class UWE2024ImageSizeCompressionUpdate implements ISystemUpdate, IUWESystem
{
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Supplies the farm id-to-name map, loads each farm, and saves it after one of its material
     * images has been replaced.
     */
    @Inject
    private IFarmService<?> farmService;

    /**
     * Used for the hex conversion of compressed bytes and for writing back the material and its
     * image.
     */
    @Inject
    private IMaterialsService<?> materialsService;

    /**
     * The system and token are resolved first because every later farm, material and update call
     * needs both. The returned Uni yields true once all farms finish. A failure outside the
     * per-material recovery is logged and still reaches the caller, because onFailure().invoke
     * does not recover and replaceWith only replaces items.
     */
    @Override
    public Uni<Boolean> update(org.hibernate.reactive.mutiny.Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.debug("📋 Starting Image Size Compression Update with session: {}", session.hashCode());

        // Initialize progress tracking
        logProgress("Farm Image Compression", "Checking Image Sizes.....");

        // Get system information
        return Uni.createFrom().item(() -> "GraderSystem")
                .chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))

                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .map(identityToken -> new Pair<>(system, identityToken)))
                .chain(pair ->{
                    // The Pair carries both the system and its token through one chain step.
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();
                    return farmService.farmIdToNameMap(session)
                            .chain(farmMap -> processFarms(session, farmMap, system, identityToken));
                })
                .onItem().invoke(() -> logProgress("Farm Image Compression", "✅ Finished Image Size Compression Update"))
                .onFailure().invoke(error -> log.error("❌ Error in Image Size Compression Update", error))
                .replaceWith(true);
    }

    /**
     * Process all farms in the farm map
     */
    private Uni<Void> processFarms(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                   Map<UUID, String> farmMap,
                                   ISystems<?, ?> system,
                                   UUID identityToken) {
        // An empty map completes at once and no farm is loaded; the loop below would give the same
        // result.
        if (farmMap.isEmpty()) {
            return Uni.createFrom().voidItem();
        }

        // Starting from a completed void Uni and chaining each farm onto the previous one makes
        // farms run in sequence on the one session, never concurrently. A failure loading a farm
        // stops the farms still queued behind it.
        Uni<Void> result = Uni.createFrom().voidItem();

        // farmMap.size() == 1 is the same for every entry, so with a single farm that farm is
        // flagged as the system farm, and with two or more farms none is flagged here.
        for (Map.Entry<UUID, String> entry : farmMap.entrySet()) {
            UUID farmId = entry.getKey();
            String farmName = entry.getValue();

            // Chain farm processing
            result = result.chain(() ->
                    processFarm(session, farmId, farmName, farmMap.size() == 1, system, identityToken));
        }

        return result;
    }

    /**
     * Process a single farm
     */
    private Uni<Void> processFarm(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                  UUID farmId,
                                  String farmName,
                                  boolean isSystemFarm,
                                  ISystems<?, ?> system,
                                  UUID identityToken) {
        log.debug("📋 Processing farm: {}", farmName);

        CallScopeProperties scopeProperties = IGuiceContext.get(CallScopeProperties.class);
        scopeProperties.getProperties();

        // The farm is fetched by id. Its system flag is set on the loaded object, and within this
        // class a farm is only written back through updateFarm after an image replacement.
        return farmService.getFarm(session, farmId, system, identityToken)
                .chain(farm -> {
                    if (isSystemFarm) {
                        farm.setSystem(true);
                    }

                    // Process material categories
                    return processMaterialCategories(session, farm, system, identityToken);
                })
                .replaceWithVoid();
    }

    /**
     * Process all material categories in a farm
     */
    private Uni<Farm<?>> processMaterialCategories(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                                   Farm<?> farm,
                                                   ISystems<?, ?> system,
                                                   UUID identityToken) {
        // A farm with no categories is returned unchanged.
        if (farm.getMaterialCategories().isEmpty()) {
            return Uni.createFrom().item(farm);
        }

        // Each category step receives the farm produced by the previous step, so a farm saved
        // while handling one category is the one passed into the next. The categories themselves
        // come from the farm loaded at the start.
        Uni<Farm<?>> result = Uni.createFrom().item(farm);

        for (MaterialCategory materialCategory : farm.getMaterialCategories()) {
            result = result.chain(updatedFarm ->
                    processMaterialsInCategory(session, updatedFarm, materialCategory, system, identityToken));
        }

        return result;
    }

    /**
     * Process all materials in a category
     */
    private Uni<Farm<?>> processMaterialsInCategory(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                                    Farm<?> farm,
                                                    MaterialCategory materialCategory,
                                                    ISystems<?, ?> system,
                                                    UUID identityToken) {
        // A category without materials passes the incoming farm straight through.
        if (materialCategory.getMaterials().isEmpty()) {
            return Uni.createFrom().item(farm);
        }

        // Materials run one by one in list order. Each gets the farm returned for the previous
        // material: either the same object when nothing changed, or the result of updateFarm after
        // a replacement.
        Uni<Farm<?>> result = Uni.createFrom().item(farm);

        for (Material<?> material : materialCategory.getMaterials()) {
            result = result.chain(updatedFarm ->
                    processMaterial(session, updatedFarm, materialCategory, material, system, identityToken));
        }

        return result;
    }

    /**
     * Process a single material and potentially compress its image
     */
    private Uni<Farm<?>> processMaterial(org.hibernate.reactive.mutiny.Mutiny.Session session,
                                         Farm<?> farm,
                                         MaterialCategory materialCategory,
                                         Material<?> material,
                                         ISystems<?, ?> system,
                                         UUID identityToken) {
        // These two reads run as soon as the method is called, not inside the Uni, so they are
        // outside the failure recovery at the end of this method.
        MaterialImage<?> materialImage = material.getImages();
        Integer materialNumber = materialImage.getImageNumber();

        // The resource item and then its bytes are fetched and paired for the next step, where
        // only the bytes are used. Any failure inside this pipeline, including one from the
        // service updates, is logged and replaced by the farm passed in, so the next material
        // still runs.
        return Uni.createFrom().item(materialImage)
                .chain(image ->
                        image.getResourceItem(session).chain(resourceItem ->
                                resourceItem.getData(session)
                                        .map(data -> new Pair<>(resourceItem, data))))

                .chain(pair -> {
                    // Three outcomes leave the farm untouched: no bytes, bytes at or under
                    // maxFileSize, and compression that cannot reach the limit. Only data strictly
                    // larger than the limit is compressed, so an image exactly at maxFileSize is
                    // kept.
                    byte[] data = pair.getValue();

                    // Check if data is valid
                    if (data.length == 0) {
                        log.error("Material {} is invalid, no bytes. Must delete", material.getName());
                        return Uni.createFrom().item(farm);
                    }

                    // Check if image needs compression
                    boolean requiresShrink = data.length > UWEConstants.maxFileSize;
                    if (!requiresShrink) {
                        return Uni.createFrom().item(farm);
                    }

                    // Compress image
                    log.warn("Material {} requires compression, size: {} > max: {}",
                            materialNumber, data.length, UWEConstants.maxFileSize);

                    // compressImage returns the original bytes when they cannot be decoded or
                    // encoded. Those bytes are still over the limit, so they end at the size check
                    // below instead of being saved.
                    return compressImage(data)
                            .chain(compressedData -> {
                                // Check if compression was successful
                                if (compressedData.length > UWEConstants.maxFileSize) {
                                    log.error("Material {} cannot be shrunk to required size", materialNumber);
                                    return Uni.createFrom().item(farm);
                                }

                                // Validate JPEG
                                try (ByteArrayInputStream bais = new ByteArrayInputStream(compressedData)) {
                                    // Reads the result back. Bytes that no reader can decode, or an
                                    // IOException, skip the update.
                                    if (ImageIO.read(bais) == null) {
                                        log.error("Not a valid JPEG image: {}", material.getName());
                                        return Uni.createFrom().item(farm);
                                    }
                                } catch (IOException e) {
                                    log.error("Not a valid JPEG image: {}", material.getName(), e);
                                    return Uni.createFrom().item(farm);
                                }

                                // Update material with compressed image
                                return updateMaterialWithCompressedImage(
                                        session,
                                        farm,
                                        materialCategory,
                                        material,
                                        materialImage,
                                        materialNumber,
                                        compressedData,
                                        system,
                                        identityToken
                                );
                            });
                })
                .onFailure().invoke(error ->
                        log.error("Error processing material {}: {}", materialNumber, error.getMessage())
                )
                .onFailure().recoverWithItem(farm); // Continue with the next material
    }

    /**
     * Compress an image to meet the size requirements
     */
    private Uni<byte[]> compressImage(byte[] data) {
        // The work runs inside the item supplier, so it only happens when the Uni is subscribed.
        return Uni.createFrom().item(() -> {
            // The loop tries quality 1.0 and then steps down by 0.1, re-encoding the original data
            // each time rather than the previous result. It stops as soon as an encoding fits
            // maxFileSize or once quality falls below zero. If no encoding fits, the last attempt
            // is returned and the caller rejects it. For example, with a 1 MB limit, a 2 MB source
            // might encode to 1.4 MB at 1.0, 1.1 MB at 0.9 and 0.8 MB at 0.8, and the 0.8 MB bytes
            // are returned. Data already within the limit skips the loop and comes back unchanged.
            byte[] result = data;
            float compression = 1.0f; // 100% , 0%=Worst Quality

            // The non-negative guard also keeps the value inside the 0 to 1 range that
            // setCompressionQuality accepts.
            while (result.length > UWEConstants.maxFileSize && compression >= 0.0f) {
                // The source is decoded again on every pass. A null result means no ImageIO reader
                // recognised the bytes.
                BufferedImage bufferedImage = toBufferedImage(data);
                if (bufferedImage == null) {
                    return data; // Return original if conversion fails
                }

                try {
                    result = compressImageToByteArray(bufferedImage, compression);
                    compression -= 0.1f;
                } catch (IOException e) {
                    log.error("Cannot compress image", e);
                    return data; // Return original if compression fails
                }
            }

            return result;
        });
    }

    /**
     * Update material and farm with compressed image
     */
    private Uni<Farm<?>> updateMaterialWithCompressedImage(
            org.hibernate.reactive.mutiny.Mutiny.Session session,
            Farm<?> farm,
            MaterialCategory materialCategory,
            Material<?> material,
            MaterialImage<?> materialImage,
            Integer materialNumber,
            byte[] compressedData,
            ISystems<?, ?> system,
            UUID identityToken) {

        // The conversion runs lazily inside the supplier, so an exception from toGraderHex becomes
        // a failure handled by processMaterial's recovery. The three writes below run in order:
        // first the material, then its image using the material returned by that update, then the
        // whole farm. The saved farm becomes the item handed to the next material.
        return Uni.createFrom().item(() -> materialsService.toGraderHex(compressedData))
                .chain(replacementData -> {
                    // Convert string to bytes for processing
                    byte[] replacementDataBytes = replacementData.getBytes(StandardCharsets.UTF_8);

                    // Update material image checksum
                    materialImage.processImageForChecksum(replacementDataBytes);

                    log.debug("Material {} now has checksum: {} / {}",
                            material.getName(),
                            materialImage.getChecksum(),
                            materialImage.getOriginalFileChecksum());

                    // Update material
                    return materialsService.updateMaterial(
                                    session,
                                    farm.getName(),
                                    farm,
                                    materialCategory.getName(),
                                    materialCategory,
                                    material.getName(),
                                    material,
                                    system,
                                    identityToken)

                            // Update material image
                            .chain(updatedMaterial ->
                                    materialsService.updateMaterialImage(
                                            session,
                                            farm.getName(),
                                            farm,
                                            materialCategory.getName(),
                                            material.getName(),
                                            updatedMaterial,
                                            materialNumber,
                                            materialImage,
                                            compressedData,
                                            system,
                                            identityToken))
                            // Update farm
                            .chain(updatedImage ->
                                    farmService.updateFarm(session, farm.getId(), farm, system, identityToken));
                });
    }

    /**
     * Convert a byte array to a BufferedImage
     */
    public BufferedImage toBufferedImage(byte[] bytes) {
        // Null or empty input gives null without calling ImageIO.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        try {
            InputStream in = new ByteArrayInputStream(bytes);
            // ImageIO.read returns null when no registered reader recognises the format, so
            // callers must handle a null result as well as the IOException path below, which also
            // yields null.
            return ImageIO.read(in);
        } catch (IOException e) {
            log.error("Error reading bytes", e);
            return null;
        }
    }

    /**
     * Compress an image to a byte array with the specified quality
     */
    private byte[] compressImageToByteArray(BufferedImage image, float qualityLevel) throws IOException {
        // The first registered JPEG writer is used, and next() throws NoSuchElementException if
        // none is registered. A new writer is taken on each call and is released in the finally
        // block.
        ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();

        // Explicit mode must be set before setCompressionQuality, which otherwise throws.
        // qualityLevel must lie between 0 and 1.
        jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpgWriteParam.setCompressionQuality(qualityLevel);

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {

            jpgWriter.setOutput(ios);
            // Thumbnails and metadata are null, so the writer falls back to its defaults for both.
            IIOImage outputImage = new IIOImage(image, null, null);

            jpgWriter.write(null, outputImage, jpgWriteParam);

            // The image stream is flushed into bos before its bytes are copied out. Both streams
            // are then closed by try-with-resources.
            ios.flush();
            return bos.toByteArray();
        } finally {
            // The writer is disposed whether or not the write succeeded.
            jpgWriter.dispose();
        }
    }
}
