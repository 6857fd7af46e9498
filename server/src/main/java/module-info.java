/**
 * Declares the server module: which modules it reads, which packages other modules may compile
 * against or reflect into, and which service implementations it registers for ServiceLoader
 * discovery. Everything the server contributes to injection, system setup and data updates is
 * wired in through the provides clauses rather than by direct reference.
 */
module za.co.pelbeto.server {

    // A plain requires is readable only by this module, so modules that read the server do not
    // also get the client and web dto modules.
    requires za.co.pelbeto.client;
    requires za.co.pelbeto.web.dto;
    // Transitive requires pass readability on, so a module requiring the server can also use the
    // messaging, activity-master, config and library types exposed in its signatures.
    requires transitive za.co.pelbeto.messaging;
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires transitive com.guicedee.activitymaster.fsdm;
    requires transitive com.fasterxml.jackson.datatype.jsr310;
    // requires static makes java.desktop needed at compile time but optional at runtime.
    requires static java.desktop;
    requires transitive org.apache.commons.io;
    requires transitive org.apache.commons.codec;
    requires transitive com.guicedee.activitymaster.cerialmaster;
    requires transitive com.guicedee.activitymaster.cerialmaster.client;

    requires org.jboss.logging;
    requires transitive za.co.pelbeto.constants;
    requires transitive za.co.pelbeto.config;

    // Lombok is static because annotations such as @Log4j2 are processed at compile time.
    requires static lombok;
    requires cache.api;
    requires org.mapstruct;
    requires com.google.common;
    requires java.logging;
    requires hibernate.reactive.core;


    // The implementations package is not exported, only opened to Guice, so other modules cannot
    // compile against it.
    exports za.co.pelbeto.server;
    exports za.co.pelbeto.server.services;
    exports za.co.pelbeto.server.extensions;
    exports za.co.pelbeto.server.scoping.internal;
    exports za.co.pelbeto.server.dbfields;

    // opens allows deep reflection at runtime, which Guice needs to inject private @Inject fields
    // such as those in BlockService.
    opens za.co.pelbeto.server to com.google.guice;
    opens za.co.pelbeto.server.implementations to com.google.guice;
    opens za.co.pelbeto.server.scoping.internal to com.google.guice;
    opens za.co.pelbeto.server.dbfields to com.google.guice;
    // Besides Guice, the Vert.x and activity-master modules may reflect into this package, whose
    // classes the provides clauses below register with activity-master services.
    opens za.co.pelbeto.server.extensions to com.google.guice, com.guicedee.vertx, com.guicedee.activitymaster.fsdm, com.guicedee.activitymaster.fsdm.client;
    opens za.co.pelbeto.server.services to com.google.guice;
    
    // ServiceLoader can instantiate a provider from a package that is not exported, as it does
    // here.
    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with za.co.pelbeto.server.implementations.UWEScanModuleInclusion;

    provides com.guicedee.activitymaster.fsdm.client.services.systems.IActivityMasterSystem with za.co.pelbeto.server.extensions.GraderSystem;

    // A new update class must also be listed here, or ServiceLoader will not find it on the module
    // path.
    provides com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate with za.co.pelbeto.server.extensions.BarcodesModuleUpdateInstall,
            za.co.pelbeto.server.extensions.FarmStateJSONStorageUpdate,
            za.co.pelbeto.server.extensions.FarmStaffStatesJSONUpdate,
            za.co.pelbeto.server.extensions.GraderMasterInstall,
            za.co.pelbeto.server.extensions.UWE2023Update,
            za.co.pelbeto.server.extensions.FarmJSONCleanupUpdate,
            za.co.pelbeto.server.extensions.TimeSheetStateUpdateInstall,
            za.co.pelbeto.server.extensions.UWE2024FarmDecompressionUpdate,
            za.co.pelbeto.server.extensions.UWE2024Update,
            za.co.pelbeto.server.extensions.UWE2024ImageSizeCompressionUpdate;

    // Fifteen Guice modules are registered here; a binder left off this list is not loaded through
    // ServiceLoader.
    provides com.guicedee.guicedinjection.interfaces.IGuiceModule
            with za.co.pelbeto.server.implementations.UWEServerBindings,
                    za.co.pelbeto.server.implementations.FarmsBinder,
                    za.co.pelbeto.server.implementations.PackingShedsBinder,
                    za.co.pelbeto.server.implementations.BlocksBinder,
                    za.co.pelbeto.server.implementations.PackInstructionsBinder,
                    za.co.pelbeto.server.implementations.MaterialsBinder,
                    za.co.pelbeto.server.implementations.GraderBinder,
                    za.co.pelbeto.server.implementations.PackingSessionsBinder,
                    za.co.pelbeto.server.implementations.SessionsLineBinder,
                    za.co.pelbeto.server.implementations.StationsBinder,
                    za.co.pelbeto.server.implementations.ServersBinder,
                    za.co.pelbeto.server.implementations.PackingMaterialsBinder,
                    za.co.pelbeto.server.implementations.SessionMetaDataBinder,
                    za.co.pelbeto.server.implementations.StaffBinder,
                    za.co.pelbeto.server.implementations.StaffTimesheetBinder;


}
