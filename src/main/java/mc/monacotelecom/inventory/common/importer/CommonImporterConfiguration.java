/*
 * Registers the import pipeline's Spring beans and wires them together. Each bean method receives
 * its collaborators from the container and passes them to a constructor. ImporterService wraps
 * ImporterProcess. ImporterProcess combines the strategy factory, pipeline factory, resolver,
 * history and error repositories, history mapper, message builder and clock. The resolver gets
 * every NamedAbstractImporter bean that the container collects into the injected list.
 */
package mc.monacotelecom.inventory.common.importer;

import java.time.Clock;
import java.util.List;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportErrorRepository;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportHistoryRepository;
import mc.monacotelecom.inventory.common.importer.mappers.ImportHistoryMapper;
import mc.monacotelecom.inventory.common.importer.mappers.ImportHistoryMapperImpl;
import mc.monacotelecom.inventory.common.importer.process.ImporterProcess;
import mc.monacotelecom.inventory.common.importer.process.ImporterResolver;
import mc.monacotelecom.inventory.common.importer.process.NamedAbstractImporter;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PipelineFactory;
import mc.monacotelecom.inventory.common.importer.process.strategy.CommonImportStrategyFactory;
import mc.monacotelecom.inventory.common.importer.service.ImporterService;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonImporterConfiguration {

    /**
     * The service gets only the process bean, so each service call goes through the wiring defined
     * by importerProcess below.
     */
    @Bean
    public ImporterService importerService(ImporterProcess importerProcess) {
        return new ImporterService(importerProcess);
    }

    /**
     * The Clock is injected rather than read from the system, so a fixed clock can be supplied for
     * tests.
     */
    @Bean
    public ImporterProcess importerProcess(ImportHistoryRepository importHistoryRepository,
                                           CommonImportStrategyFactory importStrategyFactory,
                                           PipelineFactory<? extends IEntity> pipelineFactory,
                                           ImporterResolver importerResolver,
                                           ImportErrorRepository importErrorRepository,
                                           ImportHistoryMapper importHistoryMapper,
                                           LocalizedMessageBuilder localizedMessageBuilder,
                                           Clock clock) {
        return new ImporterProcess(importStrategyFactory, pipelineFactory,
            importerResolver, importHistoryRepository, importErrorRepository, importHistoryMapper, localizedMessageBuilder, clock);
    }

    /**
     * Returns the hand-written mapper implementation.
     */
    @Bean
    public ImportHistoryMapper importHistoryMapper() {
        return new ImportHistoryMapperImpl();
    }

    @Bean
    public ImporterResolver importerResolver(List<NamedAbstractImporter<? extends IEntity, ? extends ImportLine>> namedImporters,
                                             LocalizedMessageBuilder localizedMessageBuilder) {
        // The raw List cast drops the wildcard generics so the collected importers can be passed
        // as they are; no copy is made here.
        return new ImporterResolver(localizedMessageBuilder, (List) namedImporters);
    }
}
