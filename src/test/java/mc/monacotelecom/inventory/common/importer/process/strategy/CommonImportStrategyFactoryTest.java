/*
 * Unit tests of how CommonImportStrategyFactory chooses a strategy for an importer and hands that
 * strategy the factory's input, file name and parameters. All three strategies have SimCard nodes:
 * two read ImportLine and one reads MappedLine. The two ImportLine strategies are separate but
 * equal instances, so isSameAs can tell which one was chosen.
 */
package mc.monacotelecom.inventory.common.importer.process.strategy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportMapper;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.ImportStrategy.PostProcessCondition;
import mc.monacotelecom.importer.generic.ImportTag;
import mc.monacotelecom.inventory.common.importer.process.NamedAbstractImporter;
import mc.monacotelecom.inventory.example.SimCard;
import mc.monacotelecom.inventory.example.SimCardImporter;

import org.junit.jupiter.api.Test;

class CommonImportStrategyFactoryTest {

    final CommonImportStrategyFactory factory = new CommonImportStrategyFactory() {
    };
    final ImportStrategy<SimCard, ImportLine> lineStrategy = new ImportStrategy<>(SimCard.class, ImportLine.class, PostProcessCondition.ON_EACH_LINE);
    final ImportStrategy<SimCard, ImportLine> otherLineStrategy = new ImportStrategy<>(SimCard.class, ImportLine.class, PostProcessCondition.ON_EACH_LINE);
    final ImportStrategy<SimCard, ImportMapper.MappedLine> mappedStrategy = new ImportStrategy<>(SimCard.class, ImportMapper.MappedLine.class, PostProcessCondition.ON_EACH_LINE);

    /**
     * An importer whose line type is MappedLine, used to check that such an importer is matched on
     * node type alone; toNodes yields nothing because no row is read through it.
     */
    static class MappedSimCardImporter extends NamedAbstractImporter<SimCard, ImportMapper.MappedLine> {
        MappedSimCardImporter() {
            super(new ImportTag("MAPPED"));
        }

        @Override
        protected Collection<SimCard> toNodes(String row) {
            return List.of();
        }

        @Override
        public Class<SimCard> getNodeType() {
            return SimCard.class;
        }

        @Override
        public Class<ImportMapper.MappedLine> getLineType() {
            return ImportMapper.MappedLine.class;
        }
    }

    @Test
    void theFirstStrategyMatchingNodeAndLineTypeWinsAndAMappedLineMatchesOnNodeTypeAlone() {
        factory.setInputStream(InputStream.nullInputStream());
        factory.setStrategies(List.of(mappedStrategy, lineStrategy, otherLineStrategy));
        // mappedStrategy comes first but its line type differs, so the first ImportLine strategy
        // wins over the equal one after it.
        assertThat(factory.createImportStrategy(new SimCardImporter())).isSameAs(lineStrategy);

        factory.setStrategies(List.of(lineStrategy, mappedStrategy));
        // The MappedLine importer gets lineStrategy, the first in the list, even though that
        // strategy reads ImportLine.
        assertThat(factory.createImportStrategy(new MappedSimCardImporter())).isSameAs(lineStrategy);

        factory.setStrategies(List.of(mappedStrategy));
        // With only a MappedLine strategy left, a plain ImportLine importer finds no match and is
        // refused.
        assertThatThrownBy(() -> factory.createImportStrategy(new SimCardImporter())).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void theChosenStrategyReadsTheFactorysInput() {
        factory.setStrategies(List.of(lineStrategy));
        // The input holds two rows, "first" and "second".
        factory.setInputStream(new ByteArrayInputStream("first\nsecond".getBytes()));
        factory.setFileName("sims.txt");
        factory.setImportParameters(new ImportParameters(Map.of()));

        ImportStrategy<?, ?> strategy = factory.createImportStrategy(new SimCardImporter());

        assertThat(strategy.getFileName()).isEqualTo("sims.txt");
        // next() returns the first row, which shows that the chosen strategy reads from the
        // factory's stream.
        assertThat(strategy.next()).isEqualTo("first");
    }
}
