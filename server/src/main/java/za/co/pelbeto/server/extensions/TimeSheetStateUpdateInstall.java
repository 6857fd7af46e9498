/*
 * Adds a timesheet state resource item type to the GraderSystem as a one-task sorted update. It
 * looks up the GraderSystem and its identity token by name, pairs them, and creates one type. The
 * name and the description of that type are both the name() of the StaffTimesheetName constant.
 * Success is logged inside the creation chain, so there is no separate completion step.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;

@SortedUpdate(sortOrder = 735, taskCount = 1)
@Log4j2
public class TimeSheetStateUpdateInstall implements ISystemUpdate, IUWESystem {
    @Inject
    private IResourceItemService<?> resourceItemService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        logProgress("Staff TimeSheet State System", "Starting update with session: " + session.hashCode());
        // Produces true once the type is created. The failure handler only logs and prints the
        // stack trace, so the error still propagates past replaceWith(true).
        return Uni
                .createFrom().item(() -> "GraderSystem").chain(
                        systemName -> IActivityMasterService.getISystem(session, systemName, enterprise)).chain(
                        system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .map(identityToken -> new Pair<>(system, identityToken))).chain(pair -> {
                    ISystems<?, ?> system = pair.getKey();
                    UUID identityToken = pair.getValue();

                    logProgress("Staff TimeSheet State System","Creating Timesheet State Type Information...");
                    // Using name() ties the stored type name to the identifier of the enum
                    // constant, so renaming the constant changes which type is created.
                    return resourceItemService.createType(session, StaffClassifications.StaffTimesheetName.name(),
                                    StaffClassifications.StaffTimesheetName.name(), system, identityToken)
                            .onItem().invoke(() -> logProgress("TimeSheet State System","Finished Timesheet State Types Information..."));
                }).onFailure().invoke(error -> {
                    logProgress("TimeSheet State System","❌ Error creating timesheet state type");
                    error.printStackTrace();
                }).replaceWith(true);
    }
}
