package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A packing material (punnet, box, label ...) with its grader image; part of its category in the farm JSON.
 */
@Getter
@Setter
public class Material<J extends Material<J>> extends MaterialProduct
{
	private UUID id;
	private String name;
	private String description;
	private String code;
	private UUID materialCategoryId;
	private UUID imageId;
	private MaterialImage<?> images = new MaterialImage<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private MaterialCategory category;

	/**
	 * Puts the material in the category, unless it holds one with this id, and takes the category's id.
	 */
	public void setCategory(MaterialCategory category)
	{
		this.category = category;
		if (category != null)
		{
			materialCategoryId = category.getId();
			if (category.getMaterials().stream().noneMatch(m -> m == this || (id != null && id.equals(m.getId()))))
			{
				category.getMaterials().add(this);
			}
		}
	}
}
