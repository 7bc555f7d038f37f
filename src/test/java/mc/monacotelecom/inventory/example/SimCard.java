/*
 * JPA entity for one SIM card, holding its ICCID and a Long id that the database assigns on
 * insert. Lombok supplies the getters, setters and the no-argument constructor that JPA needs.
 */
package mc.monacotelecom.inventory.example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import mc.monacotelecom.inventory.common.importer.domain.entity.IEntity;

@Entity
@Getter
@Setter
@NoArgsConstructor
public class SimCard implements IEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String iccid;

    public SimCard(String iccid) {
        this.iccid = iccid;
    }

    @Override
    public <T> T getInstance() {
        // The cast is unchecked, so a caller that asks for the wrong type only gets a
        // ClassCastException where it uses the result.
        return (T) this;
    }

    @Override
    public String getDatabaseId() {
        // This is null until the entity has been persisted. After that it is the id in decimal, so
        // an id of 42 gives "42".
        return id == null ? null : id.toString();
    }
}
