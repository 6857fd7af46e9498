package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * The material's product; outside the generic Material so that getDb keeps its type on a raw Material.
 */
abstract class MaterialProduct
{
	@JsonIgnore
	@Setter
	private IProduct<?, ?> db;

	public abstract UUID getId();

	/**
	 * The material's product as loaded in the session; the handle in hand while the material has no id.
	 */
	public Uni<IProduct<?, ?>> getDb(Mutiny.Session session)
	{
		if (getId() == null)
		{
			return Uni.createFrom().item(db);
		}
		IProductService<?> productService = IGuiceContext.get(IProductService.class);
		return productService.findProduct(session, getId());
	}
}
