/*
 * Data-transfer view of one import error, with accessors, equals and hashCode generated by Lombok.
 */
package mc.monacotelecom.inventory.common.importer.dto;

import lombok.Data;

@Data
public class ImportErrorDTO {

    private Long id;
    private Integer line;
    private String error;
    private String group;
}
