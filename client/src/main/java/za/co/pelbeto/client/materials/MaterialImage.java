package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * The image a grader shows for a material; the farm JSON keeps its details, not its bytes.
 */
@Getter
@Setter
public class MaterialImage<J extends MaterialImage<J>>
{
	private UUID id;
	private Integer imageNumber;
	private String fileName;
	private String extension;
	/**
	 * The length of the image's hex text.
	 */
	private Integer fileSize;
	/**
	 * The checksum of the hex text the grader holds.
	 */
	private Integer checksum;
	/**
	 * The checksum of the first image given, kept when the image is replaced.
	 */
	private Integer originalFileChecksum;
	private LocalDateTime checksumTimestamp;
	/**
	 * The number of graders that do not hold the image yet.
	 */
	private int missingGraders;
	/**
	 * The resource item holding the image's grader buffer lines.
	 */
	private UUID materialImageBufferTextResourceID;
	/**
	 * The image file as given.
	 */
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private byte[] data;
	/**
	 * The image file as read back from its stored hex text.
	 */
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private byte[] bytes;

	/**
	 * Stores the 16-bit byte sum of the grader's hex text as the checksum (the first one also as the original's).
	 */
	public void processImageForChecksum(byte[] hexText)
	{
		int sum = 0;
		for (byte b : hexText)
		{
			sum = (sum + (b & 0xFF)) & 0xFFFF;
		}
		checksum = sum;
		if (originalFileChecksum == null)
		{
			originalFileChecksum = sum;
		}
		checksumTimestamp = LocalDateTime.now();
	}

	/**
	 * The image's resource item, loaded by the image id; a null item when the image has no id.
	 */
	public Uni<IResourceItem<?, ?>> getResourceItem(Mutiny.Session session)
	{
		if (id == null)
		{
			return Uni.createFrom().nullItem();
		}
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		return resourceItemService.findByUUID(session, id);
	}
}
