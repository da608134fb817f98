package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SoftwareKeyboardTest {
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    private Dialog show(String text, int type, int maxlen) {
        SoftwareKeyboard.show(activity, text, type, maxlen);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SoftwareKeyboard.isDone());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void typingAndDoneGiveTheFilteredText() {
        Dialog dialog = show("abc", SoftwareKeyboard.TYPE_ALPHABET_CAPS, 5);
        assertTrue(dialog.isShowing());
        EditText edit = dialog.findViewById(SoftwareKeyboard.id.EDIT_TEXT);
        assertEquals("abc", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, edit.getInputType());
        assertEquals(5, ((InputFilter.LengthFilter) edit.getFilters()[1]).getMax());

        edit.setText("ab1cdefg"); // all caps, then at most five, then capitals only
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SoftwareKeyboard.isDone());
        assertEquals("ABCD", SoftwareKeyboard.getText());
    }

    @Test
    public void cancelEndsWithTheInitialText() {
        show("name", SoftwareKeyboard.TYPE_NORMAL, 0).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SoftwareKeyboard.isDone());
        assertEquals("name", SoftwareKeyboard.getText());
    }

    @Test
    public void textWatchersFilterAsWritten() {
        assertEquals("ab", filter(new SoftwareKeyboard.BmpOnlyTextWatcher(), "a\uD83D\uDE00\u0007b"));
        assertEquals("AB C.", filter(new SoftwareKeyboard.AlphabetCapsOnlyFormattingTextWatcher(), "AB C.a1'"));
        assertEquals("a1 B.'", filter(new SoftwareKeyboard.AlphabetOnlyFormattingTextWatcher(), "a1 B.'\u00e9-"));
    }

    private static String filter(TextWatcher watcher, String typed) {
        Editable text = new SpannableStringBuilder(typed);
        watcher.afterTextChanged(text);
        return text.toString();
    }
}
