/*
 * Binds the activity_support_chat layout into typed fields for a send button, a message input, a
 * messages container, a ScrollView and a text view. Callers use either inflate method or hand an
 * existing tree to bind, and every route ends in bind, which looks up the five ids in a fixed
 * order. The constructor runs only when every lookup succeeds, so a built binding holds no null
 * view. A missing id ends in a NullPointerException that names it.
 */
package ip.alexe.phantomtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import ip.alexe.phantomtunnel.R;

public final class ActivitySupportChatBinding {
   @NonNull
   private final LinearLayout rootView;

   @NonNull
   public final MaterialButton btnSend;

   @NonNull
   public final TextInputEditText inputMessage;

   @NonNull
   public final LinearLayout messagesContainer;

   @NonNull
   public final ScrollView scrollMessages;

   @NonNull
   public final TextView textEmpty;

   @NonNull
   public static ActivitySupportChatBinding inflate(@NonNull final LayoutInflater inflater) {
      // No parent is given, so the root is neither attached nor given parent-based layout
      // parameters.
      return inflate(inflater, (ViewGroup)null, false);
   }

   @NonNull
   public static ActivitySupportChatBinding inflate(@NonNull final LayoutInflater inflater,
       @Nullable final ViewGroup parent, final boolean attachToParent) {
      // Inflating against the parent without attaching keeps the returned view the LinearLayout
      // root, which bind needs. It still lets the parent shape the root's layout parameters.
      final View root = inflater.inflate(R.layout.activity_support_chat, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   private ActivitySupportChatBinding(@NonNull final LinearLayout rootView,
       @NonNull final MaterialButton btnSend, @NonNull final TextInputEditText inputMessage,
       @NonNull final LinearLayout messagesContainer, @NonNull final ScrollView scrollMessages,
       @NonNull final TextView textEmpty) {
      this.rootView = rootView;
      this.btnSend = btnSend;
      this.inputMessage = inputMessage;
      this.messagesContainer = messagesContainer;
      this.scrollMessages = scrollMessages;
      this.textEmpty = textEmpty;
   }

   @NonNull
   public LinearLayout getRoot() {
      return rootView;
   }

   /**
    * Checks the ids in the order listed, and the first one that is absent stops the search. A root
    * that is not a LinearLayout passes every lookup but fails on the cast in the return.
    */
   @NonNull
   public static ActivitySupportChatBinding bind(@NonNull View rootView) {
      int id;
      missingId: {
        id = R.id.btn_send;
        final MaterialButton btnSend = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnSend == null) {
          break missingId;
        }

        id = R.id.input_message;
        final TextInputEditText inputMessage = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputMessage == null) {
          break missingId;
        }

        id = R.id.messages_container;
        final LinearLayout messagesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (messagesContainer == null) {
          break missingId;
        }

        // scrollMessages and messagesContainer are separate lookups. The code does not check that
        // one sits inside the other, only that both exist under rootView.
        id = R.id.scroll_messages;
        final ScrollView scrollMessages = (ScrollView) ViewBindings.findChildViewById(rootView, id);
        if (scrollMessages == null) {
          break missingId;
        }

        id = R.id.text_empty;
        final TextView textEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (textEmpty == null) {
          break missingId;
        }

        // Reached only when all five views were found.
        return new ActivitySupportChatBinding((LinearLayout) rootView, btnSend, inputMessage,
            messagesContainer, scrollMessages, textEmpty);
      }
      // A NullPointerException is thrown here even though no null was dereferenced. Its message
      // carries the full resource name of the id left in the id variable.
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
