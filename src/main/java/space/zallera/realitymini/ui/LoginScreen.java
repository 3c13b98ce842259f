package space.zallera.realitymini.ui;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.AuthService;

/** CatID sign-in: username or email and password, then on to the main Reality screen. */
public class LoginScreen extends BaseScreen {
    private EditBox username;
    private EditBox password;

    public LoginScreen(Screen parent) {
        super("login.title", parent);
    }

    /** Opens with a notice in the status line, such as the session-expired message. */
    public LoginScreen(Screen parent, String notice, int color) {
        this(parent);
        setStatus(notice, color);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 4;
        label(x, y, Lang.t("login.username"));
        username = field(username, x, y + 12, 200, 128, false);
        label(x, y + 40, Lang.t("login.password"));
        password = field(password, x, y + 52, 200, 128, true);
        button(Lang.t("login.submit"), x, y + 84, 200, b -> submit());
        button(Lang.t("common.back"), x, y + 108, 200, b -> m_7379_());
    }

    private void submit() {
        if (busy) return;
        String user = username.m_94155_().trim();
        String pass = password.m_94155_();
        if (user.isEmpty() || pass.isEmpty()) {
            setStatus(Lang.t("login.fill"), RED);
            return;
        }
        busy = true;
        setStatus(Lang.t("login.signing_in"), GRAY);
        Async.run(() -> AuthService.login(user, pass), login -> {
            busy = false;
            String name = login.user() != null && login.user().username() != null ? login.user().username() : user;
            ModSettings.get().applyCatIdLogin(login.token(), login.expiresAt(), name,
                    login.user() != null ? login.user().id() : null,
                    login.user() != null ? login.user().avatarUrl() : null);
            RealityScreensCore.openMain(parent);
        }, error -> {
            busy = false;
            setStatus(Lang.t("login.error", "error", Async.describe(error)), RED);
        });
    }
}
