package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A material with the details of its image, ids carried as text.
 */
@Getter
@Setter
public class MaterialDTO {
	private String id;
	private String imageId;
	private String name;
	private String materialCategoryId;
	private String extension;
	private int checksum;
	private int originalFileChecksum;
	/** The image's file size */
	private int size;
	/** The image number */
	private int file;
	/** The number of graders still missing the image */
	private int required;
}
