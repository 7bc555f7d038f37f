/*
 * JPA entity recording one import run: its status, file name, start and end times, and the errors
 * it produced. The errors list is the inverse side of ImportError.importHistory. Saving or
 * deleting a history cascades to its errors, and an error taken out of the list is deleted as an
 * orphan.
 */
package mc.monacotelecom.inventory.common.importer.domain.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import lombok.Getter;
import lombok.Setter;
import mc.monacotelecom.importer.ImporterProcessStatus;

@Entity
@Getter
@Setter
public class ImportHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's name, so renaming an ImportStatus constant would no longer match
     * rows already stored.
     */
    @Enumerated(EnumType.STRING)
    private ImporterProcessStatus.ImportStatus importStatus;

    private String fileName;

    /**
     * The start and end fields map to the start_time and end_time columns instead of columns named
     * after the fields.
     */
    @Column(name = "start_time")
    private LocalDateTime start;

    @Column(name = "end_time")
    private LocalDateTime end;

    /**
     * Initialised here so that a new history never has a null list.
     */
    @OneToMany(mappedBy = "importHistory", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ImportError> errors = new ArrayList<>();
}
