package za.co.pelbeto.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.server.dbfields.MaterialClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IMaterialsService;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class MaterialsServiceTest extends WarehouseTest {
	private final IMaterialsService<?> materials = IGuiceContext.get(IMaterialsService.class);
	private final IResourceItemService<?> resourceItems = IGuiceContext.get(IResourceItemService.class);
	private final IProductService<?> products = IGuiceContext.get(IProductService.class);
	private final IFarmService<?> farms = IGuiceContext.get(IFarmService.class);

	@Test
	void categoryMaterialAndImagesComeBackAfterUpdatesOnTheReloadedFarm() throws IOException {
		byte[] png = image("png"), jpeg = image("jpeg");
		Object[] made = inTransaction((session, system, token) -> material(session, system, token, "MaterialsRoundTrip")
				.chain(m -> image(session, system, token, m.material(), 1, "punnet.png", png)
						.chain(pngImage -> image(session, system, token, m.material(), 2, "punnet.jpg", jpeg)
								.chain(jpegImage -> farms.updateCache(session, m.farm().getId(), m.farm(), system, token)
										.map(ignored -> new Object[]{m, pngImage, jpegImage})))));
		Made m = (Made) made[0];
		MaterialImage<?> png1 = (MaterialImage<?>) made[1], jpeg2 = (MaterialImage<?>) made[2];

		// After a restart: the farm, its category and material come from the stored JSON
		Farm<?> farm = FarmServiceTest.reload(m.farm().getId());
		MaterialCategory category = farm.getMaterialCategories().getFirst();
		Material<?> material = category.getMaterials().getFirst();
		category.setIconClass("fa-box-open");
		material.setName("Punnet 500g");
		material.setDescription("Large punnet");
		png1.setFileName("punnet-large.png");
		inTransaction((session, system, token) -> materials.updateMaterialCategory(session, farm.getName(), farm, category.getName(), category, system, token)
		                                                   .chain(() -> materials.updateMaterial(session, farm.getName(), farm, category.getName(), category, "Punnet 500g", material, system, token))
		                                                   .chain(() -> materials.updateMaterialImage(session, farm.getName(), farm, category.getName(), "Punnet 500g", material, 1, png1, null, system, token)));

		Object[] back = inTransaction((session, system, token) -> materials.getMaterialCategories(session, m.farm(), system, token)
				.chain(categories -> materials.findImage(session, png1.getId())
						.chain(pngBack -> materials.findImage(session, jpeg2.getId())
								.chain(jpegBack -> resourceItems.findByUUID(session, png1.getId())
										.chain(item -> products.findProductByResourceItem(session, item, MaterialClassifications.MaterialImage.toString(), "1", system, token))
										.chain(found -> materials.toMaterial(session, m.farm(), m.category(), found.getFirst().getPrimary(), system, token))
										.map(materialBack -> new Object[]{categories.stream().filter(c -> c.getId().equals(m.category().getId())).findFirst().orElseThrow(),
												materialBack, pngBack, jpegBack})))));
		MaterialCategory categoryBack = (MaterialCategory) back[0];
		assertEquals(List.of(m.category().getName(), m.category().getName(), "fa-box-open"),
		             List.of(categoryBack.getName(), categoryBack.getDescription(), categoryBack.getIconClass()));
		Material<?> materialBack = (Material<?>) back[1];
		assertEquals(List.of(m.material().getId(), "Punnet 500g", "Large punnet"), List.of(materialBack.getId(), materialBack.getName(), materialBack.getDescription()));
		MaterialImage<?> pngBack = (MaterialImage<?>) back[2], jpegBack = (MaterialImage<?>) back[3];
		assertEquals(List.of("punnet-large.png", "punnet.jpg"), List.of(pngBack.getFileName(), jpegBack.getFileName()));
		assertArrayEquals(png, bytes(pngBack));
		assertArrayEquals(jpeg, bytes(jpegBack));
	}

	@Test
	void hexBufferAndChecksumOfKnownBytes() {
		byte[] known = new byte[20];
		for (int i = 0; i < known.length; i++)
			known[i] = (byte) i;
		String hex = materials.toGraderHex(known);
		assertEquals("000102030405060708090A0B0C0D0E0F10111213", hex);
		List<String> lines = materials.getBufferLines(hex);
		assertEquals(List.of("+FL0000000102030405060708090A0B0C0D0E0F1011#", "+FL00011213" + "0".repeat(32) + "#"), lines);

		Object[] stored = inTransaction((session, system, token) -> material(session, system, token, "MaterialsHexBuffer")
				.chain(m -> image(session, system, token, m.material(), 3, "known.bin", known))
				.chain(image -> image.getResourceItem(session)
						.chain(item -> item.findClassification(session, MaterialClassifications.MaterialChecksum, system, token))
						.chain(checksum -> resourceItems.findByUUID(session, image.getMaterialImageBufferTextResourceID())
								.chain(buffer -> buffer.getData(session))
								.map(buffer -> new Object[]{image.getChecksum(), checksum.getValue(), new String(buffer)}))));
		assertEquals(List.of(2092, "2092", String.join("\n", lines) + "\n"), List.of(stored));
	}

	@Test
	void unknownImageAndImageWithNewBytes() throws IOException {
		UUID unknown = UUID.randomUUID();
		MaterialImage<?> none = inTransaction((session, system, token) -> materials.findImage(session, unknown));
		assertEquals(unknown, none.getId());
		assertNull(none.getFileName());
		assertNull(bytes(none));

		byte[] png = image("png"), jpeg = image("jpeg");
		MaterialImage<?> back = inTransaction((session, system, token) -> material(session, system, token, "MaterialsNewBytes")
				.chain(m -> image(session, system, token, m.material(), 1, "label.png", png)
						.chain(image -> {
							image.setFileName("label.jpg");
							return materials.updateMaterialImage(session, m.farm().getName(), m.farm(), m.category().getName(), m.material().getName(), m.material(), 1, image, jpeg, system, token);
						}))
				.chain(image -> materials.findImage(session, image.getId())));
		assertEquals("label.jpg", back.getFileName());
		assertArrayEquals(jpeg, bytes(back));
	}

	record Made(Farm<?> farm, MaterialCategory category, Material<?> material) {
	}

	/** A new farm with a category and a material in it. */
	@SuppressWarnings("rawtypes")
	private Uni<Made> material(Mutiny.Session session, ISystems<?, ?> system, UUID token, String farmName) {
		MaterialCategory category = new MaterialCategory();
		category.setIconClass("fa-box");
		Material material = new Material();
		material.setDescription("Small punnet");
		return farms.createFarm(session, farmName, system, token)
		            .chain(farm -> materials.createMaterialCategory(session, farmName, farm, "Punnets " + farmName, category, system, token)
		                                    .chain(created -> materials.createMaterial(session, farmName, farm, category.getName(), category, "Punnet 250g", material, system, token))
		                                    .map(created -> new Made(farm, category, material)));
	}

	@SuppressWarnings("rawtypes")
	private Uni<MaterialImage<?>> image(Mutiny.Session session, ISystems<?, ?> system, UUID token, Material<?> material, int number, String fileName, byte[] data) {
		MaterialImage image = new MaterialImage();
		image.setImageNumber(number);
		image.setFileName(fileName);
		return materials.createMaterialImage(session, null, null, null, material.getName(), material, number, image, data, system, token)
		                .map(created -> image);
	}

	private static byte[] image(String format) throws IOException {
		BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(2, 1, 0x3C8D2F);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	/** The image's bytes as read back; MaterialImage keeps them without a getter, so they are read with Jackson. */
	private static byte[] bytes(MaterialImage<?> image) throws IOException {
		return new ObjectMapper().addMixIn(MaterialImage.class, ImageBytes.class).valueToTree(image).path("bytes").binaryValue();
	}

	@JsonIncludeProperties("bytes")
	abstract static class ImageBytes {
		@JsonIgnore(false)
		@JsonProperty
		byte[] bytes;
	}
}
