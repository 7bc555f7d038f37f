/*
 * Boot application used by the Spring tests. It imports the library's configuration and message
 * builder and scans the entities and repositories of both the library and the SimCard example. It
 * supplies a clock, a strategy factory and a pipeline factory. Its one strategy reads ImportLine
 * rows into SimCard nodes and persists them line by line, through a stage whose only action saves
 * each card with SimCardRepository.
 */
package mc.monacotelecom.inventory.example;

import java.time.Clock;
import java.util.List;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.inventory.common.importer.CommonImporterConfiguration;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;
import mc.monacotelecom.inventory.common.importer.domain.repository.ImportHistoryRepository;
import mc.monacotelecom.inventory.common.importer.process.ImporterResolver;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PersistStage;
import mc.monacotelecom.inventory.common.importer.process.pipeline.PipelineFactory;
import mc.monacotelecom.inventory.common.importer.process.strategy.CommonImportStrategyFactory;
import mc.monacotelecom.inventory.common.nls.LocalizedMessageBuilder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Example of a calling application: it plays the caller's part that the library leaves abstract
 * (entity, importer, strategy, persist stage) on an in-memory H2 database.
 */
@SpringBootApplication
@Import({CommonImporterConfiguration.class, LocalizedMessageBuilder.class})
@EntityScan(basePackageClasses = {ImportHistory.class, SimCard.class})
@EnableJpaRepositories(basePackageClasses = {ImportHistoryRepository.class, SimCardRepository.class})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // ImporterProcess takes this clock in its constructor, as the hand-wired process in
    // ImporterProcessTest shows.
    @Bean
    public Clock clock() {
        return Clock.systemDefaultZone();
    }

    @Bean
    public CommonImportStrategyFactory importStrategyFactory() {
        // An empty anonymous subclass holding a single strategy; ON_EACH_LINE makes each card
        // persist as soon as its line is read.
        CommonImportStrategyFactory factory = new CommonImportStrategyFactory() {
        };
        factory.setStrategies(List.of(new ImportStrategy<>(SimCard.class, ImportLine.class, ImportStrategy.PostProcessCondition.ON_EACH_LINE)));
        return factory;
    }

    @Bean
    public PipelineFactory<SimCard> pipelineFactory(ImporterResolver importerResolver, LocalizedMessageBuilder localizedMessageBuilder, SimCardRepository simCardRepository) {
        // resolvePersistStageForType returns a new stage on every call, whatever the entity type,
        // so no stage is shared between imports.
        return new PipelineFactory<>(importerResolver, localizedMessageBuilder) {
            @Override
            protected PersistStage<SimCard> resolvePersistStageForType(Class<? extends IEntity> entityType) {
                return new SimCardPersistStage(simCardRepository);
            }
        };
    }

    // Only SAVE is registered; PersistStageTest shows that PERSIST sends cards with a null id, as
    // fresh rows from a file have, to SAVE.
    static class SimCardPersistStage extends PersistStage<SimCard> {
        SimCardPersistStage(SimCardRepository simCardRepository) {
            addAction(PersistActionType.SAVE, new PersistStageSaveAction((simCard, previous) -> simCardRepository.save(simCard)));
        }
    }
}
