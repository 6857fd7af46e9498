package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;

import io.smallrye.mutiny.Uni;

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

	/**
	 * The material's product.
	 */
	public Uni<IProduct<?, ?>> getDb(Mutiny.Session session)
	{
		return Uni.createFrom().item(db);
	}
}
