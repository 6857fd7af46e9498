// Stand-in for CerialMaster's COM-port connection: a server's serial port, stored as a resource item.
package com.guicedee.activitymaster.cerialmaster.client;

import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.client.IGuiceContext;
import io.smallrye.mutiny.Uni;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Getter
@Setter
public class ComPortConnection {
	/** The id of the connection's resource item. */
	private UUID id;
	private Integer comPort;
	private ComPortStatus comPortStatus;

	/** Sets the status; silent is accepted for the callers, there is nobody to notify here. */
	public void setComPortStatus(ComPortStatus comPortStatus, boolean silent) {
		this.comPortStatus = comPortStatus;
	}

	/** The connection's resource item, found by id. */
	public Uni<IResourceItem<?, ?>> getResourceItem(Mutiny.Session session) {
		IResourceItemService<?> resourceItems = IGuiceContext.get(IResourceItemService.class);
		return resourceItems.findByUUID(session, id);
	}
}
