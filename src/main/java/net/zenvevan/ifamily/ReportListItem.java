package net.zenvevan.ifamily;

/**
 * A row of a report list that can be ticked for deletion.
 */
public class ReportListItem {
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
