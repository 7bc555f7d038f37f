/*
 * MapStruct contract turning ImportHistory and ImportError entities into their DTOs, exposed as a
 * Spring component.
 */
package mc.monacotelecom.inventory.common.importer.mappers;

import mc.monacotelecom.inventory.common.importer.domain.entity.ImportError;
import mc.monacotelecom.inventory.common.importer.domain.entity.ImportHistory;
import mc.monacotelecom.inventory.common.importer.dto.ImportErrorDTO;
import mc.monacotelecom.inventory.common.importer.dto.ImportHistoryDTO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface ImportHistoryMapper {

    ImportHistoryDTO toDto(ImportHistory importHistory);

    /**
     * The entity's tab field fills the DTO's group field; the other fields map by matching names.
     */
    @Mapping(source = "tab", target = "group")
    ImportErrorDTO toErrorDTO(ImportError importError);

}
