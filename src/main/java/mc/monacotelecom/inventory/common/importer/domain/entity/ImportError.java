/*
 * JPA entity for one error found while importing a file. Each error belongs to one ImportHistory
 * through this many-to-one link, which ImportHistory.errors maps back.
 */
package mc.monacotelecom.inventory.common.importer.domain.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ImportError {

    /**
     * The database identity column assigns the key on insert, so the id stays null until the error
     * is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ImportHistory importHistory;

    private String error;

    private Integer line;

    private String tab;
}
