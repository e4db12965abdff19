// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String number;
    private final String billStatus;
    private boolean selected;

    public ListSelectedRow(Object primaryKeyValue, String number, String billStatus) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.billStatus = billStatus;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return primaryKeyValue + " " + number + " " + billStatus + (selected ? " [x]" : "");
    }
}
