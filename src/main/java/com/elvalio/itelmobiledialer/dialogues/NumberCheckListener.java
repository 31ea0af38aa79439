package com.elvalio.itelmobiledialer.dialogues;

import android.widget.CompoundButton;

/**
 * Keeps the check state of one row of ConfirmDialogue's number list in checkedStates, by position.
 */
final class NumberCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final ConfirmDialogue.NumberAdapter adapter;
    private final int position;

    NumberCheckListener(ConfirmDialogue.NumberAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * The adapter's context must be the ConfirmDialogue itself, or the cast fails. The position
     * must lie within checkedStates.
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((ConfirmDialogue) adapter.getContext()).checkedStates.set(position, isChecked);
    }
}
