/*
 * Stores farm materials in the product and resource-item warehouse and reads them back, as Mutiny
 * Uni pipelines that run on a Hibernate Reactive session passed in by the caller. A material
 * category becomes a product type that carries an icon classification and is linked to the farm's
 * involved party. A material becomes a product under its category's product type. An image becomes
 * two resource items: one holds the raw bytes and its classifications, the other holds the hex
 * text split into padded buffer lines. The to* methods rebuild client objects from stored rows and
 * classifications, and every multi-step write chains its steps so each starts only after the
 * previous Uni emits.
 */
package za.co.pelbeto.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItemQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.ResourceItemClassifications;

import io.smallrye.mutiny.Uni;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.server.dbfields.GraderMasterResourceItemTypes;
import za.co.pelbeto.server.dbfields.MaterialClassifications;
import za.co.pelbeto.server.services.IMaterialsService;

/**
 * Implementation of the {@link IMaterialsService} interface
 * Provides operations for managing materials, material categories, and material images
 */
@Singleton
@Log4j2
public class MaterialsService implements IMaterialsService<MaterialsService>
{

    /**
     * Finds and creates the product types that back categories and the products that back
     * materials.
     */
    @Inject
    private IProductService<?> productService;
    /**
     * Creates both resource items for an image and supplies the blank resource item that findImage
     * fills with an id.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;


    @Override
    public Uni<Set<MaterialCategory>> getMaterialCategories(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
    {
        // The farm must be non-null, because its name is read here before any lookup runs.
        log.debug("📋 Getting material categories for farm: {} with session: {}", farm.getName(), session.hashCode());

        // Looks up product types under the MaterialCategory classification name. Each result is
        // then converted in turn inside the chain below.
        return productService.findProductTypes(session,
                MaterialClassifications.MaterialCategory.toString(), system, identityToken)
                .chain(productTypes -> {
                    log.debug("Found {} material category product types", productTypes.size());
                    
                    // The LinkedHashSet keeps the order in which the product types were returned
                    // and drops categories that MaterialCategory's own equality treats as
                    // duplicates.
                    Set<MaterialCategory> categories = new LinkedHashSet<>();
                    
                    // The seed Uni already holds the shared set, and each product type adds one
                    // chain stage to it. Three types A, B, C give the pipeline seed, convert A,
                    // convert B, convert C, run one after another. A Hibernate Reactive session
                    // must not serve concurrent operations, so the conversions are not merged in
                    // parallel.
                    Uni<Set<MaterialCategory>> chainedResult = Uni.createFrom().item(categories);
                    
                    for (IProductType<?, ?> productType : productTypes)
                    {
                        // The value passed in from the previous stage is the same shared set, so
                        // it is ignored.
                        chainedResult = chainedResult.chain(ignored -> {
                            MaterialCategory mc = new MaterialCategory();
                            mc.setDb(productType);
                            // Each product type gets a fresh MaterialCategory with the type
                            // attached. toMaterialCategory reads the type back through getDb and
                            // overwrites the passed name with the stored one.
                            return toMaterialCategory(session, farm.getName(), farm, productType.getName(), mc, system, identityToken)
                                    .onItem().invoke(category -> {
                                        // A null item arrives when the conversion found no product
                                        // type. Such entries are skipped, so the set never holds
                                        // null.
                                        if (category != null) {
                                            categories.add(category);
                                        }
                                    })
                                    .onFailure().recoverWithItem(() -> {
                                        // A failed conversion is logged and turned into a null
                                        // item, so one bad product type does not fail the whole
                                        // listing. The map that follows still emits the shared
                                        // set.
                                        log.warn("⚠️ Invalid material category: {}", productType.getName());
                                        return null;
                                    })
                                    .map(category -> categories);
                        });
                    }
                    
                    // With no product types, the loop adds no stages and the seed emits an empty
                    // set.
                    return chainedResult;
                })
                .onItem().invoke(categories -> 
                    log.info("✅ Retrieved {} material categories for farm: {}", categories.size(), farm.getName())
                )
                .onFailure().invoke(error -> 
                    log.error("❌ Error retrieving material categories for farm: {}", farm.getName(), error)
                );
    }

    /**
     * Delegates using the category's own current id as the key for the new product type.
     */
    @Override
    public Uni<MaterialCategory> createMaterialCategory(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, MaterialCategory category, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Creating material category: {} for farm: {} with session: {}", categoryName, farmName, session.hashCode());
        
        return createMaterialCategory(session, farmName, farm, category.getId(), categoryName, category, system, identityToken);
    }

    @Override
    public Uni<MaterialCategory> createMaterialCategory(Mutiny.Session session, String farmName, Farm<?> farm, UUID key, String categoryName, MaterialCategory category, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Creating material category: {} with key for farm: {} with session: {}", categoryName, farmName, session.hashCode());
        
        // An existing name on the category wins, and categoryName only fills a null name.
        if (category.getName() == null)
        {
            category.setName(categoryName);
        }
        
        // A null or empty description falls back to the name. A category named Seeds with no
        // description is stored with Seeds as its description too.
        String desc = category.getDescription();
        if (Strings.isNullOrEmpty(desc))
        {
            desc = category.getName();
            category.setDescription(desc);
        }
        
        // Creates the product type from the category's name, the given key and the resolved
        // description.
        return productService.createProductType(session, category.getName(), key, desc, system, identityToken)
                .chain(productType -> {
                    log.debug("Created product type for category: {}", categoryName);
                    
                    // The category takes the stored id and entity, and the farm's category list
                    // gains it as soon as the product type exists, before the classification and
                    // involved-party steps below run.
                    category.setDb(productType);
                    category.setId(productType.getId());
                    category.setFarm(farm);
                    farm.getMaterialCategories().add(category);
                    
                    // The icon class is written twice, first under the Icon classification and
                    // then as the value of the MaterialCategory classification. The second write
                    // starts only after the first completes, and the category replaces both
                    // results.
                    return productType.addOrReuseClassification(session,
                            ResourceItemClassifications.Icon, category.getIconClass(), system, identityToken)
                            .chain(() -> productType.addOrReuseClassification(session,
                                            MaterialClassifications.MaterialCategory, category.getIconClass(), system, identityToken))
                            .replaceWith(category);
                })
                .chain(cat -> {
                    // Links the category to the farm's involved party as a product type classified
                    // MaterialCategory, passing the category name for the remaining string
                    // arguments. replaceWith makes the pipeline emit the category, not the link
                    // result.
                    return farm.getInvolvedParty(session)
                            .chain(involvedParty -> {
                                return involvedParty.addOrReuseProductTypes(session,
                                        cat.getName(), MaterialClassifications.MaterialCategory.toString(),
                                        cat.getName(), cat.getName(), system, identityToken);
                            })
                            .replaceWith(category);
                })
                .onItem().invoke(cat -> 
                    log.info("✅ Created material category: {} for farm: {}", categoryName, farmName)
                )
                .onFailure().invoke(error -> 
                    log.error("❌ Error creating material category: {} for farm: {}", categoryName, farmName, error)
                );
    }

    /**
     * Rewrites only the icon classification and the involved-party link. The product type's name
     * and description are left as stored.
     */
    @Override
    public Uni<MaterialCategory> updateMaterialCategory(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, MaterialCategory category, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Updating material category: {} for farm: {} with session: {}", categoryName, farmName, session.hashCode());
        
        // The category must already resolve to a stored product type through getDb. The Icon
        // classification is then added, or updated if present, with the current icon class.
        return category.getDb(session)
                .chain(productType -> {
                    log.debug("Got product type for category: {}", categoryName);
                    
                    return productType.addOrUpdateClassification(session,
                            ResourceItemClassifications.Icon, null,
                            category.getIconClass(), system, identityToken)
                            .map(ignored -> category);
                })
                .chain(cat -> {
                    // The farm reference is set before the involved-party link is updated, so
                    // callers see the farm even though nothing persists it here.
                    cat.setFarm(farm);
                    return farm.getInvolvedParty(session)
                            .chain(involvedParty -> {
                                return involvedParty.addOrUpdateProductTypes(session,
                                        cat.getName(), MaterialClassifications.MaterialCategory.toString(),
                                        null, cat.getName(), system, identityToken);
                            })
                            .replaceWith(Uni.createFrom().item(cat));
                })
                .onItem().invoke(cat ->
                    log.info("✅ Updated material category: {} for farm: {}", categoryName, farmName)
                )
                .onFailure().invoke(error ->
                    log.error("❌ Error updating material category: {} for farm: {}", categoryName, farmName, error)
                );
    }

    /**
     * Sets categoryName first, then loads the product type and delegates. If a type is found its
     * stored name replaces categoryName. If none is found the result is null, and the passed
     * object keeps categoryName.
     */
    @Override
    public Uni<MaterialCategory> toMaterialCategory(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, MaterialCategory categoryWithProduct, ISystems<?, ?> system, UUID... identityToken)
    {
        // Logs the farm name passed in, which is not checked against the farm object.
        log.debug("📋 Converting to material category: {} for farm: {} with session: {}", categoryName, farmName, session.hashCode());
        
        categoryWithProduct.setName(categoryName);
        
        return categoryWithProduct.getDb(session)
                .chain(ipt -> toMaterialCategory(session, farm, categoryWithProduct, ipt, system, identityToken));
    }

    /**
     * Copies the stored name, description, id and entity onto the passed category and returns that
     * same object, not a copy.
     */
    @Override
    public Uni<MaterialCategory> toMaterialCategory(Mutiny.Session session, Farm<?> farm, MaterialCategory category, IProductType<?, ?> productType, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Converting product type to material category for farm: {} with session: {}", farm.getName(), session.hashCode());
        
        // A null product type yields a null item rather than a failure. getMaterialCategories
        // relies on this to skip entries.
        if (productType == null) {
            log.warn("⚠️ Cannot convert null product type to material category");
            return Uni.createFrom().nullItem();
        }
        
        // The supplier runs only when the Uni is subscribed, so the category is changed at that
        // point and not when this method returns.
        return Uni.createFrom().item(() -> {
            category.setName(productType.getName());
            category.setDescription(productType.getDescription());
            category.setId(productType.getId());
            category.setDb(productType);
            category.setFarm(farm);
            return category;
        })
        .chain(cat -> {
            // The classification is looked up by the plain string "Icon". When no classification or
            // no value is found, the category keeps whatever icon class it already had.
            return productType.findClassification(session,
                            "Icon", system, identityToken)
                    .onItem().ifNotNull().transform(IRelationshipValue::getValue)
                    .onItem().invoke(iconClass -> {
                        // invoke also runs for null items, because ifNotNull only skips the
                        // transform step. Without this guard, a missing Icon classification would
                        // clear the icon class.
                        if (iconClass != null) {
                            cat.setIconClass(iconClass);
                        }
                    })
                    .map(ignored -> cat);
        })
        .onItem().invoke(cat ->
            log.info("✅ Converted product type to material category: {} for farm: {}", cat.getName(), farm.getName())
        )
        .onFailure().invoke(error ->
            log.error("❌ Error converting product type to material category for farm: {}", farm.getName(), error)
        );
    }

    /**
     * Creates a product for the material under its category's product type. No involved-party link
     * or category list is updated here.
     */
    @Override
    public Uni<Material> createMaterial(Mutiny.Session session, String farmName, Farm<?> farm, String materialCategoryName, MaterialCategory category, String materialName, Material<?> material, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Creating material: {} for category: {} with session: {}", materialName, materialCategoryName, session.hashCode());
        
        // As with categories, an existing material name wins over materialName.
        if (material.getName() == null)
        {
            material.setName(materialName);
        }
        
        // The category must resolve to a stored product type. The product is created under that
        // type's name with the material's current id as key, plus its name, description and code
        // as they stand.
        return category.getDb(session)
                .chain(productType -> {
                    return productService.createProduct(session, productType.getName(),
                                    material.getId(), material.getName(), material.getDescription(),
                                    material.getCode(), system, identityToken)
                            .map(product -> {
                                // After creation the material takes the stored id and entity, and
                                // its category reference is set to the passed category.
                                material.setDb(product);
                                material.setId(product.getId());
                                material.setCategory(category);
                                return material;
                            });
                });
    }

    /**
     * Changes only name and description, and only on the product object returned by getDb. No
     * service call follows these setters.
     */
    @Override
    public Uni<Material> updateMaterial(Mutiny.Session session, String farmName, Farm<?> farm, String materialCategoryName, MaterialCategory category, String materialName, Material<?> material, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Updating material: {} for category: {} with session: {}", materialName, materialCategoryName, session.hashCode());
        
        // The material must already resolve to a stored product.
        return material.getDb(session)
                .chain(product -> {
                    product.setName(material.getName());
                    product.setDescription(material.getDescription());
                    return Uni.createFrom().item(material);
                });
    }

    /**
     * Builds a new Material from the product's name, description, id and entity under the given
     * category. The material code is not copied.
     */
    @Override
    public Uni<Material> toMaterial(Mutiny.Session session, Farm<?> farm, MaterialCategory cat, IProduct<?, ?> product, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Converting product to material for category: {} with session: {}", cat.getName(), session.hashCode());
        
        // A null product yields a null item, matching the category and image conversions.
        if (product == null) {
            log.warn("⚠️ Cannot convert null product to material");
            return Uni.createFrom().nullItem();
        }
        
        return Uni.createFrom().item(() -> {
            Material material = new Material();
            material.setName(product.getName());
            material.setDescription(product.getDescription());
            material.setId(product.getId());
            material.setDb(product);
            material.setCategory(cat);
            return material;
        })
        .onItem().invoke(mat ->
            log.info("✅ Converted product to material: {} for category: {}", mat.getName(), cat.getName())
        )
        .onFailure().invoke(error ->
            log.error("❌ Error converting product to material for category: {}", cat.getName(), error)
        );
    }

    /**
     * Each byte becomes two upper-case hex digits, so bytes 0x0a, 0xff give 0AFF. The output is
     * always twice the input length.
     */
    @Override
    public String toGraderHex(byte[] bytes)
    {
        return Hex.encodeHexString(bytes).toUpperCase();
    }

    @Override
    public Uni<MaterialImage> createMaterialImage(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, String materialName, Material<?> material, Integer fileNumber, MaterialImage<?> image, byte[] data, ISystems<?, ?> system, UUID... identityToken)
    {
        // Every step below runs on the same session, in this order: buffer item, image item,
        // checksum, then classifications and product link.
        log.debug("📋 Creating material image for material: {} with session: {}", materialName, session.hashCode());
        
        // data must be non-null, because it is hex-encoded before anything else. 100 bytes give
        // 200 hex characters.
        final String hexString = toGraderHex(data);
        
        // The raw bytes are kept on the image before any storage call, so they stay there even if
        // a later step fails.
        image.setData(data);
        
        // Each buffer line is followed by a newline. 200 hex characters give six lines: five full
        // lines of 36 and a last line of 20 padded with 16 zeros.
        List<String> lines = getBufferLines(hexString);
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
        {
            sb.append(line).append("\n");
        }
        
        // The buffer item's id is chosen here, so the image can reference it before it is created
        // and again in the MaterialImageBufferText classification below.
        UUID bufferImageId = UUID.randomUUID();
        image.setMaterialImageBufferTextResourceID(bufferImageId);
        
        return material.getDb(session)
                .chain(product -> {
                    // The buffer item is named by the image number as text. Its content is the
                    // newline-joined lines encoded with the platform default charset, which leaves
                    // these ASCII characters unchanged.
                    return resourceItemService.create(session,
                                    GraderMasterResourceItemTypes.MaterialImageBufferImage.toString(),
                                    bufferImageId,
                                    "" + image.getImageNumber(),
                                    sb.toString().getBytes(),
                                    system, identityToken)
                            .chain(item -> {
                                // The second item holds the raw bytes under MaterialImage, created
                                // with the image's current id and named after the material. The
                                // image then takes the stored id.
                                return resourceItemService.create(session,
                                                        MaterialClassifications.MaterialImage.toString(),
                                                        image.getId(),
                                                        materialName,
                                                        data,
                                                        system, identityToken)
                                        .map(resourceItem -> {
                                            image.setId(resourceItem.getId());
                                            // The array carries the product and the image item
                                            // into the next stage, and the casts below depend on
                                            // this order.
                                            return new Object[]{product, resourceItem};
                                        });
                            });
                })
                .chain(result -> {
                    IProduct<?, ?> product = (IProduct<?, ?>) result[0];
                    IResourceItem<?, ?> resourceItem = (IResourceItem<?, ?>) result[1];
                    
                    // The recorded file size is the hex length, not the byte count, so 100 bytes
                    // give 200.
                    image.setFileSize(hexString.length());
                    // The checksum is computed over the UTF-8 bytes of the hex text. It must run
                    // before the classifications below, which read the checksum and its timestamp.
                    image.processImageForChecksum(hexString.getBytes(StandardCharsets.UTF_8));
                    
                    // Each classification starts after the previous one completes. The checksum is
                    // stored under both MaterialImage and MaterialChecksum, and the timestamp uses
                    // the ISO local date-time format. The last step attaches the image item to the
                    // product, with the image number as the value.
                    return resourceItem.addOrReuseClassification(session,
                                    ResourceItemClassifications.FileName, image.getFileName(), system, identityToken)
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    ResourceItemClassifications.Size, "" + hexString.length(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    "MaterialImageData", hexString, system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    MaterialClassifications.MaterialImageNumber, "" + image.getImageNumber(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    MaterialClassifications.MaterialImage, "" + image.getChecksum(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    MaterialClassifications.MaterialChecksum, "" + image.getChecksum(), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    MaterialClassifications.MaterialChecksumTimestamp, "" + DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(image.getChecksumTimestamp()), system, identityToken))
                            .chain(() -> resourceItem.addOrReuseClassification(session,
                                    MaterialClassifications.MaterialImageBufferText, bufferImageId.toString(), system, identityToken))
                            .chain(() -> product.addOrReuseResourceItem(session,
                                    MaterialClassifications.MaterialImage.toString(), resourceItem, "" + image.getImageNumber(), system, identityToken))
                            .replaceWith(image);
                });
    }

    /**
     * Splits the hex string into lines of the form +FL&lt;4-digit counter&gt;&lt;36 hex chars&gt;#,
     * right-padding the last line with zeros.
     */
    @Override
    public List<String> getBufferLines(String hexString)
    {
        // 36 hex characters per line carry 18 bytes of data.
        int chunkSize = 36;
        // The full width is kept separately because chunkSize shrinks for a short final chunk.
        int origChunkSize = chunkSize;
        int x = 0;
        int stringLength = hexString.length();
        int imageloopCounter = 0;

        List<String> dataStrings = new ArrayList<>();
        // chunkSize changes only on the final partial chunk, and x then reaches stringLength, so
        // the loop ends. An empty string gives an empty list.
        for (x = 0; x < stringLength; x += chunkSize)
        {
            if (x + chunkSize > stringLength)
            {
                chunkSize = stringLength - x;
            }
            String counterFormat = StringUtils.leftPad("" + imageloopCounter, 4, '0');
            String data = hexString.substring(x, x + chunkSize);
            if (data.length() != origChunkSize)
            {
                data = StringUtils.rightPad(data, origChunkSize, '0');
            }
            // Each line is the +FL prefix, the counter, the 36 characters and a closing #.
            dataStrings.add("+FL" + counterFormat + data + "#");
            imageloopCounter++;
        }

        return dataStrings;
    }

    @Override
    public Uni<MaterialImage> findImage(Mutiny.Session session, UUID imageId)
    {
        // A blank resource item from the service gets only the requested id. The conversion then
        // reads classifications through that id.
        IResourceItem<?,? extends IResourceItemQueryBuilder<?,? extends IResourceItem<?, ?>>> ri = resourceItemService.get();
        ri.setId(imageId);
        // No material, system or identity token is supplied, so the conversion logs a null
        // material name and runs its lookups without them.
        return toMaterialImage(session, null, ri, null, null);
    }
    @Override
    public Uni<MaterialImage> updateMaterialImage(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, String materialName, Material material, Integer fileNumber, MaterialImage<?> image, byte[] data, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Updating material image for material: {} with session: {}", materialName, session.hashCode());
        
        // The image must already resolve to its resource item. The file name classification is
        // always rewritten.
        return image.getResourceItem(session)
                .chain(resourceItem -> {
                    return resourceItem.addOrUpdateClassification(session,
                                    ResourceItemClassifications.FileName, null,
                                    image.getFileName(), system, identityToken)
                            .chain(() -> {
                                // The hex data and size are rewritten only when new bytes are
                                // given. Size here is the byte count data.length, and the buffer
                                // text and checksum classifications are not touched.
                                if (data != null)
                                {
                                    String hex = toGraderHex(data);
                                    return resourceItem.addOrUpdateClassification(session,
                                            "MaterialImageData", null, hex, system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .chain(() -> {
                                if (data != null)
                                {
                                    // Runs after the hex update and is skipped, like it, when data
                                    // is null.
                                    return resourceItem.addOrUpdateClassification(session,
                                            ResourceItemClassifications.Size, null,
                                            "" + data.length, system, identityToken);
                                }
                                return Uni.createFrom().voidItem();
                            })
                            .map(ignored -> image);
                });
    }

    @Override
    public Uni<MaterialImage> toMaterialImage(Mutiny.Session session, String farmName, Farm<?> farm, String categoryName, String materialName, Material material, Integer fileNumber, MaterialImage<?> imageWithResourceItem, ISystems<?, ?> system, UUID... identityToken)
    {
        // Loads the image's resource item and delegates. The farm, category, file number, names
        // and other arguments are used only for logging, or not at all.
        log.debug("📋 Converting to material image for material: {} with session: {}", materialName, session.hashCode());
        
        return imageWithResourceItem.getResourceItem(session)
                .chain(ri -> toMaterialImage(session, material, ri, system, identityToken));
    }

    @Override
    public Uni<MaterialImage> toMaterialImage(Mutiny.Session session, Material material, IResourceItem<?, ?> resourceItem, ISystems<?, ?> system, UUID... identityToken)
    {
        // findImage passes no material
        String materialName = material == null ? null : material.getName();
        // material may be null, as findImage passes none, so only the name read above is used for
        // logging.
        log.debug("📋 Converting resource item to material image for material: {} with session: {}", materialName, session.hashCode());
        
        // A null resource item yields a null item instead of a failure.
        if (resourceItem == null) {
            log.warn("⚠️ Cannot convert null resource item to material image");
            return Uni.createFrom().nullItem();
        }
        
        // Only the id, file name and bytes are restored. Image number, checksum, size and the
        // buffer-text reference are not read back.
        return Uni.createFrom().item(() -> {
            MaterialImage image = new MaterialImage();
            image.setId(resourceItem.getId());
            return image;
        })
        .chain(img -> {
            return resourceItem.findClassification(session,
                            ResourceItemClassifications.FileName, system, identityToken)
                    .onItem().invoke(fileName -> {
                        if (fileName != null) {
                            // invoke also runs when no FileName classification exists, so this
                            // guard leaves the file name unset.
                            img.setFileName(fileName.getValue());
                        }
                    })
                    .map(ignored -> img);
        })
        .chain(img -> {
            return resourceItem.findClassification(session,
                            "MaterialImageData", system, identityToken)
                    .onItem().invoke(hexData -> {
                        // Bytes come from the MaterialImageData hex, not from the raw-byte content
                        // of the item.
                        if (hexData != null) {
                            try {
                                // A decode failure, such as an odd-length hex string, is logged
                                // and swallowed. The image is then still emitted, only without
                                // bytes.
                                img.setBytes(Hex.decodeHex(hexData.getValue().toCharArray()));
                            } catch (Exception e) {
                                log.error("❌ Error decoding hex data", e);
                            }
                        }
                    })
                    .map(ignored -> img);
        })
        .onItem().invoke(img ->
            log.info("✅ Converted resource item to material image for material: {}", materialName)
        )
        .onFailure().invoke(error ->
            log.error("❌ Error converting resource item to material image for material: {}", materialName, error)
        );
    }

    @Override
    public Uni<Void> removeMaterialCategoryCache(Mutiny.Session session, MaterialCategory category, ISystems<?, ?> system, UUID... identityToken)
    {
        // Only logs and completes with no value, and holds no cache state. The category must be
        // non-null for its name to be logged.
        log.debug("📋 Removing material category from cache: {} with session: {}", category.getName(), session.hashCode());
        
        return Uni.createFrom().voidItem();
    }

    @Override
    public Uni<Void> removeMaterialCache(Mutiny.Session session, MaterialCategory category, Material material, ISystems<?, ?> system, UUID... identityToken)
    {
        // Completes with no value after logging, and the material must be non-null because its
        // name is read.
        log.debug("📋 Removing material from cache: {} with session: {}", material.getName(), session.hashCode());
        return Uni.createFrom().voidItem();
    }

    @Override
    public Uni<Void> removeMaterialImageCache(Mutiny.Session session, Material material, MaterialImage image, ISystems<?, ?> system, UUID... identityToken)
    {
        log.debug("📋 Removing material image from cache with session: {}", session.hashCode());
        // Completes with no value. Neither the material nor the image is read.
        return Uni.createFrom().voidItem();
    }

}
