package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * A category of packing materials of a farm; part of the farm JSON.
 */
@Getter
@Setter
public class MaterialCategory
{
	private UUID id;
	private String name;
	private String description;
	private String iconClass;
	private List<Material<?>> materials = new ArrayList<>();
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private Farm<?> farm;
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	private IProductType<?, ?> db;

	/**
	 * The category's product type as loaded in the session; the handle in hand while the category has no id.
	 */
	public Uni<IProductType<?, ?>> getDb(Mutiny.Session session)
	{
		if (id == null)
		{
			return Uni.createFrom().item(db);
		}
		IProductService<?> productService = IGuiceContext.get(IProductService.class);
		return productService.findProductType(session, id);
	}
}
