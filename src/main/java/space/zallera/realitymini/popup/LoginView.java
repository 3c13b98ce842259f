/*
 * Builds the CatID sign-in form: a username field, a password field, a message line, a submit
 * button and two links. enter() shows the form and pre-fills the saved username; submit() checks
 * the fields, then passes AuthService.login to LauncherPopup.background. onLoggedIn stores the
 * token and user through ModSettings, then hands over to popup.afterSignIn. The form shares
 * popup.busy with the other views, so a request started in one view blocks new sign-in attempts
 * from every view until it ends.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.AuthService;
import space.zallera.realitymini.net.ErrorText;
import space.zallera.realitymini.net.model.AuthModels;

/** CatID username + password form behind the "login" route. */
final class LoginView extends JPanel {

    /**
     * Owner popup: provides the shared busy flag, route switching through show(), the other views
     * and the afterSignIn step.
     */
    private final LauncherPopup popup;
    private final Widgets.Field username;
    private final Widgets.Field password;
    private final Widgets.Button submit;
    private final Widgets.WrapLabel message;

    LoginView(LauncherPopup popup) {
        super(new BorderLayout());
        this.popup = popup;
        setOpaque(false);

        JPanel form = Widgets.column();

        form.add(Widgets.caption(Lang.t("login.username")));
        username = new Widgets.Field(Lang.t("login.username"), false);
        username.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(username);
        form.add(Widgets.gap(16));

        form.add(Widgets.caption(Lang.t("login.password")));
        password = new Widgets.Field(Lang.t("login.password"), true);
        password.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(password);
        form.add(Widgets.gap(14));

        // Errors and the progress text share one label, so every writer sets its colour before
        // setting its text.
        message = Widgets.wrapping("Regular", 12.5f, Theme.DANGER, 480);
        message.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(message);
        form.add(Widgets.gap(10));

        submit = new Widgets.Button(Lang.t("login.submit"), Widgets.Variant.ACCENT);
        submit.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum width lets the column stretch the button sideways, while the height
        // stays at 46.
        submit.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        submit.addActionListener(e -> submit());
        form.add(submit);
        form.add(Widgets.gap(8));

        JPanel links = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 0));
        links.setOpaque(false);
        links.setAlignmentX(Component.LEFT_ALIGNMENT);
        links.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        Widgets.Button register = new Widgets.Button(Lang.t("login.no_account"), Widgets.Variant.LINK);
        register.addActionListener(e -> Browser.open("https://accounts.example/register"));
        links.add(register);
        Widgets.Button other = new Widgets.Button(Lang.t("popup.other_method"), Widgets.Variant.LINK);
        // Switching views is ignored while a request is pending, so the user cannot leave
        // mid-sign-in.
        other.addActionListener(e -> { if (!popup.busy) popup.methodView.enter(null); });
        links.add(other);
        form.add(links);

        add(form, BorderLayout.NORTH);

        // Enter in the username field moves focus to the password field, and Enter in the password
        // field submits.
        username.input.addActionListener(e -> password.input.requestFocusInWindow());
        password.input.addKeyListener(Keys.onEnter(this::submit));
    }

    /**
     * The notice is shown in the error colour; a null notice clears the message line.
     */
    void enter(String notice) {
        enter(notice, Theme.DANGER);
    }

    void enter(String notice, Color noticeColour) {
        // Pre-fill the last username.
        String remembered = ModSettings.get().username;
        // The field is filled only when it is empty, so a name the user has already typed survives
        // re-entering the view.
        if (username.value().isEmpty() && remembered != null) username.input.setText(remembered);
        message.setForeground(noticeColour);
        message.setText(notice);
        // If a request from another view is still running, the button arrives disabled.
        submit.setEnabled(!popup.busy);
        popup.show(LauncherPopup.LOGIN, Lang.t("popup.welcome"));
        (username.value().isEmpty() ? username : password).input.requestFocusInWindow();
    }

    private void submit() {
        if (popup.busy) return;
        // The username is trimmed but the password is sent exactly as typed, so its spaces count.
        String user = username.value().trim();
        String pass = password.value();
        // A username of only spaces trims to "" and gets the fill-in message without any request
        // being made.
        if (user.isEmpty() || pass.isEmpty()) {
            showError(Lang.t("login.fill"));
            return;
        }
        // The busy flag is set before the request starts, and both result handlers clear it again.
        popup.busy = true;
        submit.setEnabled(false);
        message.setForeground(Theme.ON_SURFACE_VARIANT);
        message.setText(Lang.t("login.signing_in"));

        // The success and error handlers both reset busy and re-enable the button, so the form is
        // usable again whichever way the call ends.
        LauncherPopup.background(() -> AuthService.login(user, pass), this::onLoggedIn, error -> {
            popup.busy = false;
            submit.setEnabled(true);
            showError(Lang.t("login.error", "error", ErrorText.describe(error)));
        });
    }

    private void showError(String text) {
        message.setForeground(Theme.DANGER);
        message.setText(text);
    }

    private void onLoggedIn(AuthModels.LoginResponse login) {
        popup.busy = false;
        submit.setEnabled(true);
        // Prefer the username the server reports, else the one typed in.
        String name = login.user() != null && login.user().username() != null
                ? login.user().username() : username.value().trim();
        // When the response has no user, both the id and the avatar are stored as null.
        ModSettings.get().applyCatIdLogin(login.token(), login.expiresAt(), name,
                login.user() != null ? login.user().id() : null,
                login.user() != null ? login.user().avatarUrl() : null);
        // The password is cleared after success so it is not still in the field when the form is
        // next shown.
        password.input.setText("");
        popup.afterSignIn();
    }
}
