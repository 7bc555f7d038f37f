/*
 * Spring component that imports SIM cards under the SIM_CARD tag. Each text row must be exactly
 * one ICCID and yields a single SimCard that has not been saved yet.
 */
package mc.monacotelecom.inventory.example;

import java.util.Collection;
import java.util.List;

import mc.monacotelecom.importer.ImportLine;
import mc.monacotelecom.importer.generic.ImportTag;
import mc.monacotelecom.inventory.common.importer.process.NamedAbstractImporter;

import org.springframework.stereotype.Component;

/**
 * One SIM card a row: the row is its ICCID, 19 or 20 digits.
 */
@Component
public class SimCardImporter extends NamedAbstractImporter<SimCard, ImportLine> {

    public SimCardImporter() {
        super(new ImportTag("SIM_CARD"));
    }

    @Override
    protected Collection<SimCard> toNodes(String row) {
        // matches only succeeds when the whole row fits. A row of 19 digits passes, but a row of
        // 18 digits, a row with a trailing space or a row containing a letter throws.
        if (!row.matches("\\d{19,20}")) {
            throw new IllegalArgumentException("Invalid ICCID: " + row);
        }
        return List.of(new SimCard(row));
    }

    @Override
    public Class<SimCard> getNodeType() {
        return SimCard.class;
    }

    @Override
    public Class<ImportLine> getLineType() {
        return ImportLine.class;
    }
}
