/*
 * Converts ImportHistory entities, including their nested error lists, into DTOs by copying fields
 * one by one. toDto copies the scalar fields, then delegates the list to
 * importErrorListToImportErrorDTOList, which calls toErrorDTO for each element. Null inputs return
 * null at every level rather than empty objects.
 */
package mc.monacotelecom.inventory.common.importer.mappers;

import java.util.ArrayList;
import java.util.List;

import mc.monacotelecom.inventory.common.importer.domain.entity.ImportError;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;
import mc.monacotelecom.inventory.common.importer.dto.ImportErrorDTO;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;

import org.springframework.stereotype.Component;

@Component
public class ImportHistoryMapperImpl implements ImportHistoryMapper {

    @Override
    public ImportHistoryDTO toDto(ImportHistory importHistory) {
        // A null history gives a null DTO, so callers must handle null.
        if ( importHistory == null ) {
            return null;
        }

        ImportHistoryDTO importHistoryDTO = new ImportHistoryDTO();

        importHistoryDTO.setId( importHistory.getId() );
        importHistoryDTO.setImportStatus( importHistory.getImportStatus() );
        importHistoryDTO.setFileName( importHistory.getFileName() );
        importHistoryDTO.setStart( importHistory.getStart() );
        importHistoryDTO.setEnd( importHistory.getEnd() );
        // Errors are converted into a new list, so the DTO never holds the entity's list object.
        importHistoryDTO.setErrors( importErrorListToImportErrorDTOList( importHistory.getErrors() ) );

        return importHistoryDTO;
    }

    @Override
    public ImportErrorDTO toErrorDTO(ImportError importError) {
        if ( importError == null ) {
            return null;
        }

        ImportErrorDTO importErrorDTO = new ImportErrorDTO();

        // tab is written to group, as the interface's mapping requires.
        importErrorDTO.setGroup( importError.getTab() );
        importErrorDTO.setId( importError.getId() );
        importErrorDTO.setLine( importError.getLine() );
        importErrorDTO.setError( importError.getError() );

        return importErrorDTO;
    }

    /**
     * Null in gives null out, while an empty list gives a new empty list. Each element goes
     * through toErrorDTO, so null elements stay null, and order and size are kept, for example
     * three errors give three DTOs.
     */
    protected List<ImportErrorDTO> importErrorListToImportErrorDTOList(List<ImportError> list) {
        if ( list == null ) {
            return null;
        }

        List<ImportErrorDTO> list1 = new ArrayList<>( list.size() );
        for ( ImportError importError : list ) {
            list1.add( toErrorDTO( importError ) );
        }

        return list1;
    }
}
