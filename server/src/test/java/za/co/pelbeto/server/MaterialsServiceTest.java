/*
 * Tests material storage. Categories, materials and numbered images round-trip across a reloaded
 * farm, and image bytes become uppercase hex grader buffer lines with a stored checksum. An
 * unknown image id and replacement bytes are covered too. The helpers generate small PNG or JPEG
 * images so each round trip can compare exact bytes.
 */
package za.co.pelbeto.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.server.dbfields.MaterialClassifications;
import za.co.pelbeto.server.services.IMaterialsService;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class MaterialsServiceTest extends WarehouseTest {
	/**
	 * These fields are fetched when JUnit creates the test instance, which by default happens once
	 * per test method.
	 */
	private final IMaterialsService<?> materials = IGuiceContext.get(IMaterialsService.class);
	private final IResourceItemService<?> resourceItems = IGuiceContext.get(IResourceItemService.class);
	private final IProductService<?> products = IGuiceContext.get(IProductService.class);

	@Test
	void categoryMaterialAndImageComeBackAfterUpdatesOnTheReloadedFarm() throws IOException {
		byte[] png = image("png");
		Farm<?> made = farm("MaterialsRoundTrip");
		Material<?> punnet = materials(made, "Punnet 250g").getFirst();
		MaterialCategory punnets = made.getMaterialCategories().getFirst();
		MaterialImage<?> image = image(punnet, 1, "punnet.png", png);
		// Stores the farm with its new category, material and image so that reload has them to
		// read back.
		inTransaction((session, system, token) -> farms().updateCache(session, made.getId(), made, system, token));

		// After a restart: the farm, its category and material come from the stored JSON
		Farm<?> farm = reload(made.getId());
		MaterialCategory category = farm.getMaterialCategories().getFirst();
		Material<?> material = category.getMaterials().getFirst();
		category.setIconClass("fa-box-open");
		material.setName("Punnet 500g");
		material.setDescription("Large punnet");
		image.setFileName("punnet-large.png");
		// The material is looked up under its new name. The image update passes null data, and the
		// assertArrayEquals below shows this leaves the stored PNG bytes in place.
		inTransaction((session, system, token) -> materials.updateMaterialCategory(session, farm.getName(), farm, category.getName(), category, system, token)
		                                                   .chain(() -> materials.updateMaterial(session, farm.getName(), farm, category.getName(), category, "Punnet 500g", material, system, token))
		                                                   .chain(() -> materials.updateMaterialImage(session, farm.getName(), farm, category.getName(), "Punnet 500g", material, 1, image, null, system, token)));

		// Reads categories through the original farm object and picks the one with the original
		// id, whatever order the service returns them in.
		MaterialCategory categoryBack = inTransaction((session, system, token) -> materials.getMaterialCategories(session, made, system, token))
				.stream().filter(c -> c.getId().equals(punnets.getId())).findFirst().orElseThrow();
		// The name and description both still equal the original name, and only the icon changed.
		assertEquals(List.of(punnets.getName(), punnets.getName(), "fa-box-open"), List.of(categoryBack.getName(), categoryBack.getDescription(), categoryBack.getIconClass()));
		// Reaches the material from its image: first the image's resource item, then the product
		// classified MaterialImage with value "1" (the image number), then that link's primary.
		Material<?> materialBack = inTransaction((session, system, token) -> resourceItems.findByUUID(session, image.getId())
				.chain(item -> products.findProductByResourceItem(session, item, MaterialClassifications.MaterialImage.toString(), "1", system, token))
				.chain(found -> materials.toMaterial(session, made, punnets, found.getFirst().getPrimary(), system, token)));
		// The id is unchanged by the rename.
		assertEquals(List.of(punnet.getId(), "Punnet 500g", "Large punnet"), List.of(materialBack.getId(), materialBack.getName(), materialBack.getDescription()));
		MaterialImage<?> imageBack = inTransaction((session, system, token) -> materials.findImage(session, image.getId()));
		assertEquals("punnet-large.png", imageBack.getFileName());
		assertArrayEquals(png, bytes(imageBack));
	}

	@Test
	void hexBufferAndChecksumOfKnownBytes() {
		byte[] known = new byte[20];
		for (int i = 0; i < known.length; i++)
			known[i] = (byte) i;
		// Each byte becomes two uppercase hex digits, so 20 bytes give 40 characters.
		String hex = materials.toGraderHex(known);
		assertEquals("000102030405060708090A0B0C0D0E0F10111213", hex);
		List<String> lines = materials.getBufferLines(hex);
		// Each line is +FL, a four-digit number (0000, then 0001), 36 hex digits and #. The 40
		// digits fill the first line with 36, and the second line takes the remaining 4 padded
		// with 32 zeros.
		assertEquals(List.of("+FL0000000102030405060708090A0B0C0D0E0F1011#", "+FL00011213" + "0".repeat(32) + "#"), lines);

		// Created under image number 3 from the same 20 bytes, which do not need to form a real
		// image.
		MaterialImage<?> image = image(materials(farm("MaterialsHexBuffer"), "Known").getFirst(), 3, "known.bin", known);
		List<Object> stored = inTransaction((session, system, token) -> image.getResourceItem(session)
				.chain(item -> item.findClassification(session, MaterialClassifications.MaterialChecksum, system, token))
				.chain(checksum -> resourceItems.findByUUID(session, image.getMaterialImageBufferTextResourceID())
						.chain(buffer -> buffer.getData(session))
						.map(buffer -> List.of(image.getChecksum(), checksum.getValue(), new String(buffer)))));
		// The checksum 2092 is set on the image object and also stored as the text "2092". The
		// buffer resource holds the lines joined by newlines, with a trailing newline.
		assertEquals(List.of(2092, "2092", String.join("\n", lines) + "\n"), stored);
	}

	@Test
	void unknownImageAndImageWithNewBytes() throws IOException {
		UUID unknown = UUID.randomUUID();
		MaterialImage<?> none = inTransaction((session, system, token) -> materials.findImage(session, unknown));
		// An unknown id still yields an image carrying that id, with no file name and no bytes,
		// rather than null.
		assertEquals(unknown, none.getId());
		assertNull(none.getFileName());
		assertNull(bytes(none));

		byte[] jpeg = image("jpeg");
		Material<?> label = materials(farm("MaterialsNewBytes"), "Label").getFirst();
		MaterialImage<?> image = image(label, 1, "label.png", image("png"));
		image.setFileName("label.jpg");
		// Passes null for the farm name, farm and category name. The new bytes and file name
		// replace the PNG ones.
		MaterialImage<?> back = inTransaction((session, system, token) -> materials.updateMaterialImage(session, null, null, null, label.getName(), label, 1, image, jpeg, system, token)
				.chain(updated -> materials.findImage(session, image.getId())));
		assertEquals("label.jpg", back.getFileName());
		assertArrayEquals(jpeg, bytes(back));
	}

	/**
	 * Built raw, without a type argument, hence the suppressed warning. The same object is
	 * returned, so the checksum that createMaterialImage sets on it is visible to callers.
	 */
	@SuppressWarnings("rawtypes")
	private MaterialImage<?> image(Material<?> material, int number, String fileName, byte[] data) {
		MaterialImage image = new MaterialImage();
		image.setImageNumber(number);
		image.setFileName(fileName);
		return inTransaction((session, system, token) -> materials.createMaterialImage(session, null, null, null, material.getName(), material, number, image, data, system, token)
		                                                          .replaceWith(image));
	}

	private static byte[] image(String format) throws IOException {
		// A 6 by 4 RGB picture with one coloured pixel, encoded in the given format.
		BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(2, 1, 0x3C8D2F);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer exists for the format, which would leave the
		// bytes empty.
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	/** The image's bytes as read back; MaterialImage keeps them without a getter, so they are read with Jackson. */
	private static byte[] bytes(MaterialImage<?> image) throws IOException {
		// The mix-in lets Jackson see only the bytes field. binaryValue returns those bytes, or
		// null when the field is null, and the unknown-image test relies on that null.
		return new ObjectMapper().addMixIn(MaterialImage.class, ImageBytes.class).valueToTree(image).path("bytes").binaryValue();
	}

	/**
	 * JsonIncludeProperties limits output to the single bytes property.
	 */
	@JsonIncludeProperties("bytes")
	abstract static class ImageBytes {
		/**
		 * JsonIgnore(false) cancels any ignore on the real field, and JsonProperty makes Jackson
		 * serialize it even without a getter.
		 */
		@JsonIgnore(false)
		@JsonProperty
		byte[] bytes;
	}
}
