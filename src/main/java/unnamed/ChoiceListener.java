package unnamed;

/** Told when a grid picker closes with a choice (read it with getSelectedValue()). */
public interface ChoiceListener {

    /**
     * Called once, when the picker closes with a choice. The value is read from the picker.
     */
    void onChoice(GridPicker picker);
}
