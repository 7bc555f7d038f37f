/*
 * Picks an import strategy for an importer by scanning the strategy list in order and returning
 * the first whose node type equals the importer's and whose line type also matches. Before
 * returning it, the factory reinitializes that strategy with its own stream, file name and
 * parameters. Those three fields should therefore be set before each createImportStrategy call.
 */
package mc.monacotelecom.inventory.common.importer.process.strategy;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.ImportMapper;
import mc.monacotelecom.importer.ImportParameters;
import mc.monacotelecom.importer.ImportStrategy;
import mc.monacotelecom.importer.ImportStrategyFactory;
import mc.monacotelecom.importer.Importer;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;

import org.springframework.stereotype.Component;

@Component
@Data
public abstract class CommonImportStrategyFactory implements ImportStrategyFactory {

    private List<ImportStrategy<?, ?>> strategies;
    InputStream inputStream;
    String fileName;
    ImportParameters importParameters;

    @Override
    public ImportStrategy<? extends IEntity, ? extends ImportLine> createImportStrategy(Importer<?, ? extends ImportLine> importer) {
        for (ImportStrategy<?, ?> strategy : getStrategies()) {
            boolean matchNodeType = Objects.equals(importer.getNodeType(), strategy.getNodeType());
            // An importer whose line type is ImportMapper.MappedLine or a subtype matches on node
            // type alone.
            boolean matchLineType = ImportMapper.MappedLine.class.isAssignableFrom(importer.getLineType())
                    || Objects.equals(importer.getLineType(), strategy.getLineType());
            if (matchNodeType && matchLineType) {
                // The list's own instance is handed out, so every later match reinitializes that
                // same object with whatever the fields then hold.
                strategy.reinitialize(this.inputStream, this.fileName, this.importParameters);
                return (ImportStrategy<? extends IEntity, ? extends ImportLine>) strategy;
            }
        }
        // Reached when no entry matches, including when the list is empty.
        throw new IllegalArgumentException("No ImportStrategy is defined for importer " + importer.getClass().getCanonicalName());
    }
}
