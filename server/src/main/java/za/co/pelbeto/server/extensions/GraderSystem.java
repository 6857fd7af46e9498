/*
 * Defines the GraderSystem, a singleton system that creates itself for an enterprise and then
 * registers itself with the systems service. Its name, GraderSystem, is the same literal the
 * sorted updates use to look up the system and its identity token, so changing getSystemName
 * breaks those lookups. The default-data and post-startup steps do nothing, and the system reports
 * zero tasks.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterDefaultSystem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

@Singleton
@Log4j2
public class GraderSystem extends ActivityMasterDefaultSystem<GraderSystem> implements IActivityMasterSystem<GraderSystem> {

    @Inject
    private ISystemsService<?> systemsService;

    @Override
    public Uni<ISystems<?, ?>> registerSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.info("🚀 Registering Grader System for enterprise: '{}'", enterprise.getName());
        log.debug("📋 Creating Grader System with session: {}", session.hashCode());
        // Creates the system first. Inside call() it fetches the system again through getSystem
        // and registers it, and call() waits for that registration but keeps the created system as
        // the emitted item. A failure in either step is logged with the throwable as the last
        // argument, so Log4j prints its stack, and the failure still reaches the caller.
        return systemsService.create(session, enterprise, getSystemName(), getSystemDescription())
                .invoke(system -> log.debug("✅ Created Grader System: '{}' with session: {}", system.getName(), session.hashCode()))
                .call(() -> {
                    return getSystem(session, enterprise).chain(sys -> {
                        return systemsService.registerNewSystem(session, enterprise, sys);
                    }).invoke(() -> log.debug("✅ Registered system: {}", getSystemName()))
                            .replaceWithVoid();
                })
                .onItem().invoke(s -> log.info("🎉 Successfully registered Grader System for enterprise: '{}'", enterprise.getName()))
                .onFailure().invoke(error -> log.error("❌ Failed to create/register Grader System: '{}' with session {}: {}",
                        getSystemName(), session.hashCode(), error.getMessage(), error));
    }


    @Override
    public Uni<Void> createDefaults(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        // Completes at once with no item, so no default data is created for this system.
        return Uni.createFrom().voidItem();
    }

    @Override
    public Uni<Void> postStartup(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        return Uni.createFrom().voidItem();
    }

    @Override
    public int totalTasks() {
        return 0;
    }

    @Override
    public Integer sortOrder() {
        // Evaluates to 560.
        return 1120 / 2;
    }

    @Override
    public String getSystemName() {
        return "GraderSystem";
    }

    @Override
    public String getSystemDescription() {
        return "This system handles dto management for the application";
    }
}
