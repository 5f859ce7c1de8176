/*
 * Lets an activity receive its views' events as plain callbacks: a subclass overrides the empty
 * methods it needs, then calls listen once per view id after the layout is set. listen looks the
 * view up and hooks only an EditText, RadioGroup, CheckBox, ListView or Spinner, so any other kind
 * of view, or an id that is not found, gets no listener. Each listener captures its id and reads
 * the shared ignoreEvent flag when the event fires, not when it was hooked. A caller that changes
 * views from code therefore wraps those changes between setIgnoreEvent(true) and
 * setIgnoreEvent(false). Labels are hooked through listenLabelClick instead, because listen
 * matches no plain TextView.
 */
package dalvenex.android.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Hooks the events of an activity's views and hands them on, with the view's id, to callbacks
 * that do nothing unless a subclass overrides them. While ignoreEvent is set, no callback runs.
 */
public class UiEventHandler {

    /**
     * Starts false, so events pass until a caller sets it; every listener reads it at the moment
     * its event fires.
     */
    private boolean ignoreEvent = false;

    /** Holds every callback back while true, so that values set by the activity itself are not handled as user actions. */
    public void setIgnoreEvent(boolean aIgnoreEvent) {
        ignoreEvent = aIgnoreEvent;
    }

    public void afterTextChanged(int aId, String aValue) {
    }

    public void radioGroupChanged(int aId, int aCheckedId) {
    }

    public void checkBoxClicked(int aId, boolean aChecked) {
    }

    public void labelClicked(int aId) {
    }

    public void listItemClicked(int aId, int aPosition, View aListItem) {
    }

    /** The position is null when nothing is selected. */
    public void spinnerItemSelected(int aId, Integer aPosition, View aView) {
    }

    /** Finds the view and hooks the event that fits its kind. */
    public void listen(Activity aActivity, final int aId) {
        // findViewById returns null for an id not in the layout, and null fails every instanceof
        // below, so nothing is hooked.
        View view = aActivity.findViewById(aId);
        if (view instanceof EditText) {
            ((EditText)view).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence aText, int aStart, int aCount, int aAfter) {
                }

                @Override
                public void onTextChanged(CharSequence aText, int aStart, int aBefore, int aCount) {
                }

                // Only this TextWatcher method reports, once the edit is complete, so the callback
                // sees the whole new text.
                @Override
                public void afterTextChanged(Editable aText) {
                    if (!ignoreEvent) {
                        // The UiEventHandler.this qualifier is needed because the watcher's own
                        // afterTextChanged(Editable) would otherwise hide the outer method of the
                        // same name.
                        UiEventHandler.this.afterTextChanged(aId, aText.toString());
                    }
                }
            });
        } else if (view instanceof RadioGroup) {
            ((RadioGroup)view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup aGroup, int aCheckedId) {
                    if (!ignoreEvent) {
                        radioGroupChanged(aId, aCheckedId);
                    }
                }
            });
        } else if (view instanceof CheckBox) {
            // A click listener rather than a checked-change listener, so setChecked from code
            // never reaches checkBoxClicked; only a click does.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    if (!ignoreEvent) {
                        // A CheckBox toggles itself before its click listener runs, so isChecked
                        // gives the state after the click.
                        checkBoxClicked(aId, ((CheckBox)aView).isChecked());
                    }
                }
            });
        } else if (view instanceof ListView) {
            ((ListView)view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> aParent, View aItem, int aPosition, long aRowId) {
                    if (!ignoreEvent) {
                        listItemClicked(aId, aPosition, aItem);
                    }
                }
            });
        } else if (view instanceof Spinner) {
            ((Spinner)view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> aParent, View aItem, int aPosition, long aRowId) {
                    if (!ignoreEvent) {
                        // The int position is boxed to Integer, so that onNothingSelected below
                        // can pass null through the same callback.
                        spinnerItemSelected(aId, aPosition, aItem);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> aParent) {
                    if (!ignoreEvent) {
                        // Both the position and the view are null here, which is how a subclass
                        // tells that nothing is selected.
                        spinnerItemSelected(aId, null, null);
                    }
                }
            });
        }
    }

    /** Hooks a click on a label. */
    public void listenLabelClick(TextView aLabel, final int aId) {
        // Hooked separately because a label is a plain TextView, which listen does not match.
        aLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (!ignoreEvent) {
                    labelClicked(aId);
                }
            }
        });
    }
}
