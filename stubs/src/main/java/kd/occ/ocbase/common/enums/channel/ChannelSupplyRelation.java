// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums.channel;

/** Supply relation of a channel authorisation: by an org or by a channel. */
public enum ChannelSupplyRelation {
    SUPPLY_ORG("A"),
    SUPPLY_CHANNEL("B");

    private final String value;

    ChannelSupplyRelation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
