/*
 * Declares the reactive contract for farm materials at three levels: categories, materials within
 * a category, and numbered images of a material. Each level has create, update and conversion
 * methods, most of them keyed by farm name, farm and the names of the levels above. Each level
 * also has a cache removal call that takes the parent and the existing value. toGraderHex and
 * getBufferLines are the only synchronous members; they work on bytes and strings without a
 * session.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;

/**
 * J is the implementing type itself; the listener base class holds this service as
 * IMaterialsService<?> and looks it up by raw class.
 */
public interface IMaterialsService<J extends IMaterialsService<J>> {
	
	/**
	 * Returns one farm's categories as a Set, so equal categories collapse into one entry; unlike
	 * the create calls, it needs only the Farm and not its name.
	 */
	Uni<Set<MaterialCategory>> getMaterialCategories(Mutiny.Session session,
	                                                 Farm<?> farm,
	                                                 ISystems<?, ?> system,
	                                                 UUID... identityToken
	);
	
	Uni<MaterialCategory> createMaterialCategory(Mutiny.Session session,
	                                             String farmName,
	                                             Farm<?> farm,
	                                             String categoryName,
	                                             MaterialCategory category,
	                                             ISystems<?, ?> system,
	                                             UUID... identityToken
	);
	
	/**
	 * This overload inserts a UUID key between farm and category name. Choosing it over the
	 * other createMaterialCategory depends on passing that UUID argument.
	 */
	Uni<MaterialCategory> createMaterialCategory(Mutiny.Session session,
	                                             String farmName,
	                                             Farm<?> farm,
	                                             UUID key,
	                                             String categoryName,
	                                             MaterialCategory category,
	                                             ISystems<?, ?> system,
	                                             UUID... identityToken
	);
	
	/**
	 * Same parameters as the first createMaterialCategory; update has no overload that takes a
	 * UUID key.
	 */
	Uni<MaterialCategory> updateMaterialCategory(Mutiny.Session session,
	                                             String farmName,
	                                             Farm<?> farm,
	                                             String categoryName,
	                                             MaterialCategory category,
	                                             ISystems<?, ?> system,
	                                             UUID... identityToken
	);
	
	/**
	 * Conversion from names returns the same type as create and update, and takes the same
	 * parameters as update.
	 */
	Uni<MaterialCategory> toMaterialCategory(Mutiny.Session session,
	                                         String farmName,
	                                         Farm<?> farm,
	                                         String categoryName,
	                                         MaterialCategory category,
	                                         ISystems<?, ?> system,
	                                         UUID... identityToken
	);
	
	/**
	 * Converts an existing IProductType into a category; the overload above works from farm name
	 * and category name instead.
	 */
	Uni<MaterialCategory> toMaterialCategory(Mutiny.Session session,
	                                         Farm<?> farm,
	                                         MaterialCategory category,
	                                         IProductType<?, ?> product,
	                                         ISystems<?, ?> system,
	                                         UUID... identityToken
	);
	
	/**
	 * A material is located by farm name and farm, then by category name and category, then by its
	 * own name. The Material<?> argument carries the values, while the Uni result uses the raw
	 * Material type.
	 */
	Uni<Material> createMaterial(Mutiny.Session session,
	                             String farmName,
	                             Farm<?> farm,
	                             String materialCategoryName,
	                             MaterialCategory category,
	                             String materialName,
	                             Material<?> material,
	                             ISystems<?, ?> system,
	                             UUID... identityToken
	);
	
	/**
	 * Mirrors createMaterial parameter for parameter.
	 */
	Uni<Material> updateMaterial(Mutiny.Session session,
	                             String farmName,
	                             Farm<?> farm,
	                             String materialCategoryName,
	                             MaterialCategory category,
	                             String materialName,
	                             Material<?> material,
	                             ISystems<?, ?> system,
	                             UUID... identityToken
	);
	
	/**
	 * Builds a Material from an IProduct that has already been loaded, so it needs only the farm
	 * and category models rather than names.
	 */
	Uni<Material> toMaterial(Mutiny.Session session,
	                         Farm<?> farm,
	                         MaterialCategory category,
	                         IProduct<?, ?> product,
	                         ISystems<?, ?> system,
	                         UUID... identityToken
	);
	
	/**
	 * Converts the given bytes to a String synchronously, with no session, system or Uni involved.
	 */
	String toGraderHex(byte[] bytes);
	
	/**
	 * An image is addressed by farm, category and material names plus an Integer image number. Its
	 * content comes as the raw byteArray alongside the MaterialImage model.
	 */
	Uni<MaterialImage> createMaterialImage(Mutiny.Session session,
	                                       String farmName,
	                                       Farm<?> farm,
	                                       String categoryName,
	                                       String materialName,
	                                       Material<?> material,
	                                       Integer imageNumber,
	                                       MaterialImage<?> materialImage,
	                                       byte[] byteArray,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
	
	/**
	 * Synchronous like toGraderHex; maps one hex String to a List of lines without using a
	 * session.
	 */
	List<String> getBufferLines(String hexString);
	
	/**
	 * Fetches an image by its UUID using only the session, with no system or identity tokens,
	 * unlike the other image calls.
	 */
	Uni<MaterialImage> findImage(Mutiny.Session session, UUID materialImageUid);
	
	/**
	 * Takes the same arguments as createMaterialImage, including the byte array, but uses the raw
	 * Material type rather than Material<?>.
	 */
	Uni<MaterialImage> updateMaterialImage(Mutiny.Session session,
	                                       String farmName,
	                                       Farm<?> farm,
	                                       String categoryName,
	                                       String materialName,
	                                       Material material,
	                                       Integer imageNumber,
	                                       MaterialImage<?> materialImage,
	                                       byte[] byteArray,
	                                       ISystems<?, ?> system,
	                                       UUID... identityToken
	);
	
	/**
	 * Takes the same arguments as updateMaterialImage except the byte array.
	 */
	Uni<MaterialImage> toMaterialImage(Mutiny.Session session,
	                                   String farmName,
	                                   Farm<?> farm,
	                                   String categoryName,
	                                   String materialName,
	                                   Material material,
	                                   Integer imageNumber,
	                                   MaterialImage<?> materialImage,
	                                   ISystems<?, ?> system,
	                                   UUID... identityToken
	);
	
	/**
	 * Builds a MaterialImage from an IResourceItem that has already been loaded, so it needs only
	 * the Material and no farm or category names.
	 */
	Uni<MaterialImage> toMaterialImage(Mutiny.Session session,
	                                   Material material,
	                                   IResourceItem<?, ?> iResourceItem,
	                                   ISystems<?, ?> system,
	                                   UUID... identityToken
	);
	
	/**
	 * Each removal call returns Uni<Void>, so callers chain on its completion. The cleared entry
	 * is identified by the existing value plus its parents; for a category, that is only the
	 * category itself.
	 */
	Uni<Void> removeMaterialCategoryCache(Mutiny.Session session,
	                                      MaterialCategory existing,
	                                      ISystems<?, ?> system,
	                                      UUID... identityToken
	);
	
	/**
	 * Material cache entries are cleared using the category together with the existing material.
	 */
	Uni<Void> removeMaterialCache(Mutiny.Session session,
	                              MaterialCategory category,
	                              Material existing,
	                              ISystems<?, ?> system,
	                              UUID... identityToken
	);
	
	/**
	 * Image cache entries are cleared using the owning material and the existing image.
	 */
	Uni<Void> removeMaterialImageCache(Mutiny.Session session,
	                                   Material material,
	                                   MaterialImage existing,
	                                   ISystems<?, ?> system,
	                                   UUID... identityToken
	);
}
