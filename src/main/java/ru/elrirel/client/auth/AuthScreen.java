/*
 * Shows a login or registration form, picked by the mode of the server state it is built from, and
 * sends the typed password to the server through ClientAuth. Each edit runs edited, which drops
 * any shown error and recomputes from local validation whether submit is active. Submitting stores
 * a request id and a ten-second deadline, empties the boxes and sets pending. From then on, update
 * accepts only a server reply carrying that id, and tick turns the wait into a timeout once the
 * deadline passes. init can run again on the same screen, so it carries typed values across the
 * rebuild.
 */
package ru.elrirel.client.auth;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import ru.elrirel.auth.AuthPasswords;
import ru.elrirel.network.AuthRequestPayload;
import ru.elrirel.network.AuthStatePayload;

public final class AuthScreen extends Screen {
	private final AuthStatePayload.Mode mode;
	private final int minimum;
	private final int maximum;
	private PasswordBox password;
	private PasswordBox confirmation;
	private Button submit;
	/**
	 * Error from the server state or from a failed send; any edit resets it to NONE.
	 */
	private AuthStatePayload.Error feedback;
	private boolean pending;
	private boolean timedOut;
	/**
	 * Id of the request in flight; update ignores replies with any other id.
	 */
	private int pendingRequest;
	/**
	 * Compared against System.nanoTime, not wall-clock time.
	 */
	private long deadline;
	/**
	 * Panel geometry set in init and reused by the render pass.
	 */
	private int left;
	private int top;
	private int panelWidth;
	private int panelHeight;
	private int statusY;
	private int actionY;

	public AuthScreen(AuthStatePayload state) {
		super(Component.translatable(
			state.mode() == AuthStatePayload.Mode.REGISTER ? "auth.elrirel.register_title" : "auth.elrirel.login_title"
		));
		mode = state.mode();
		minimum = state.minimum();
		maximum = state.maximum();
		feedback = state.error();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	public AuthStatePayload.Mode mode() {
		return mode;
	}

	@Override
	protected void init() {
		// init also runs on an existing screen, such as on resize, so the current values are read
		// before the boxes are replaced.
		String previous = password == null ? "" : password.getValue();
		String repeated = confirmation == null ? "" : confirmation.getValue();
		// The old boxes are wiped without their responders, so a shown error or timeout stays
		if (password != null) {
			password.setResponder(value -> {});
		}
		if (confirmation != null) {
			confirmation.setResponder(value -> {});
		}
		clearSecrets();

		// On a 400-wide window the panel is 340 wide with left 30; on a 300-wide one it is 284
		// wide with left 8.
		panelWidth = Math.min(340, this.width - 16);
		panelHeight = mode == AuthStatePayload.Mode.REGISTER ? 230 : 192;
		left = (this.width - panelWidth) / 2;
		// Clamped to 4 so a window shorter than the panel still shows its top.
		top = Math.max(4, (this.height - panelHeight) / 2);
		statusY = top + (mode == AuthStatePayload.Mode.REGISTER ? 116 : 78);
		actionY = statusY + 24;

		int fieldY = top + 54;
		password = addRenderableWidget(new PasswordBox(
			this.font,
			left + 16,
			fieldY,
			panelWidth - 32,
			Component.translatable("auth.elrirel.password")
		));
		// Lets the box hold one character past the maximum, so an over-long value can exist and
		// validation reports LENGTH instead of input just stopping.
		password.setMaxLength(maximum + 1);
		password.setValue(previous);

		if (mode == AuthStatePayload.Mode.REGISTER) {
			confirmation = addRenderableWidget(new PasswordBox(
				this.font,
				left + 16,
				fieldY + 38,
				panelWidth - 32,
				Component.translatable("auth.elrirel.confirmation")
			));
			confirmation.setMaxLength(maximum + 1);
			confirmation.setValue(repeated);
		}

		submit = addRenderableWidget(Button.builder(actionLabel(), button -> submit())
			.bounds(left + 16, actionY, panelWidth - 32, 20)
			.build());
		addRenderableWidget(Button.builder(Component.translatable("auth.elrirel.disconnect"), button -> onClose())
			.bounds(left + 16, actionY + 26, panelWidth - 32, 20)
			.build());

		// Responders are attached only after the values are restored, so restoring does not run
		// edited and clear the shown feedback.
		password.setResponder(value -> edited());
		if (confirmation != null) {
			confirmation.setResponder(value -> edited());
		}
		updateControls();
		setInitialFocus(password);
	}

	private Component actionLabel() {
		return Component.translatable(pending
			? "auth.elrirel.pending"
			: mode == AuthStatePayload.Mode.REGISTER ? "auth.elrirel.register" : "auth.elrirel.login");
	}

	/**
	 * Checks run in order and the first failure wins: with a minimum of 6 in register mode, "ab"
	 * yields LENGTH even if the confirmation differs. Login only needs one character.
	 */
	private AuthStatePayload.Error validation() {
		String value = password.getValue();
		int lower = mode == AuthStatePayload.Mode.REGISTER ? minimum : 1;
		if (value.length() < lower || value.length() > maximum) {
			return AuthStatePayload.Error.LENGTH;
		}
		if (!AuthPasswords.validCharacters(value)) {
			return AuthStatePayload.Error.CHARACTERS;
		}
		if (confirmation != null && !value.equals(confirmation.getValue())) {
			return AuthStatePayload.Error.CONFIRMATION;
		}
		return AuthStatePayload.Error.NONE;
	}

	/**
	 * Once feedback and timedOut are cleared, the status line falls back to local validation.
	 */
	private void edited() {
		feedback = AuthStatePayload.Error.NONE;
		timedOut = false;
		if (submit != null) {
			updateControls();
		}
	}

	private void updateControls() {
		submit.active = !pending && validation() == AuthStatePayload.Error.NONE;
		submit.setMessage(actionLabel());
		password.setEditable(!pending);
		if (confirmation != null) {
			confirmation.setEditable(!pending);
		}
	}

	private void submit() {
		if (pending || validation() != AuthStatePayload.Error.NONE) {
			return;
		}
		// The payload is built before clearSecrets, since it reads the box values. pending is set
		// first, so the responders fired by clearSecrets keep submit disabled.
		pendingRequest = ClientAuth.nextRequestId();
		AuthRequestPayload request = new AuthRequestPayload(
			pendingRequest,
			mode == AuthStatePayload.Mode.REGISTER,
			password.getValue(),
			confirmation == null ? "" : confirmation.getValue()
		);
		pending = true;
		// Give the server ten seconds to answer before reporting a timeout
		deadline = System.nanoTime() + 10_000_000_000L;
		clearSecrets();
		// If the channel cannot be used, the wait ends at once with UNAVAILABLE; the boxes are
		// already empty.
		if (!ClientAuth.send(request)) {
			pending = false;
			feedback = AuthStatePayload.Error.UNAVAILABLE;
		}
		updateControls();
	}

	public void update(AuthStatePayload state) {
		// Ignores replies that arrive after a timeout, since pending is then false, and replies to
		// older requests.
		if (!pending || state.requestId() != pendingRequest) {
			return;
		}
		pending = false;
		feedback = state.error();
		timedOut = false;
		updateControls();
		setInitialFocus(password);
	}

	public void tick() {
		if (pending && System.nanoTime() >= deadline) {
			pending = false;
			timedOut = true;
			updateControls();
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter in either box submits; submit itself rejects invalid input, but the key is still
		// consumed.
		if (event.isConfirmation()
			&& (getFocused() == password || getFocused() == confirmation)) {
			submit();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		clearSecrets();
		minecraft.disconnect(new TitleScreen(), false);
	}

	@Override
	public void removed() {
		clearSecrets();
	}

	public void clearSecrets() {
		if (password != null) {
			password.setValue("");
		}
		if (confirmation != null) {
			confirmation.setValue("");
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
		graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF016241B);
		graphics.outline(left, top, panelWidth, panelHeight, 0xFF526C42);
		graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + 3, 0xFFB8D779);
		graphics.centeredText(this.font, title, this.width / 2, top + 12, 0xFFE9F0DD);
		graphics.centeredText(
			this.font,
			Component.translatable("auth.elrirel.nickname", minecraft.getGameProfile().name()),
			this.width / 2,
			top + 27,
			0xFFB1C1A9
		);
		graphics.text(
			this.font,
			Component.translatable(
				mode == AuthStatePayload.Mode.REGISTER ? "auth.elrirel.password_range" : "auth.elrirel.password",
				minimum,
				maximum
			),
			left + 16,
			top + 43,
			0xFFCDD8C6
		);
		if (confirmation != null) {
			graphics.text(this.font, confirmation.getMessage(), left + 16, top + 81, 0xFFCDD8C6);
		}

		// Priority is pending, then timeout, then server feedback, then local validation. The last
		// shows only once something is typed, so an empty box shows nothing despite failing
		// LENGTH.
		Component status = pending
			? Component.translatable("auth.elrirel.pending")
			: timedOut
				? Component.translatable("auth.elrirel.timeout")
				: feedback != AuthStatePayload.Error.NONE
					? errorText(feedback)
					: password.getValue().isEmpty() || validation() == AuthStatePayload.Error.NONE
						? Component.empty()
						: errorText(validation());
		// Only two lines are drawn, since the buttons start 24 pixels below statusY.
		List<FormattedCharSequence> lines = this.font.split(status, panelWidth - 32);
		for (int i = 0; i < Math.min(2, lines.size()); i++) {
			graphics.text(this.font, lines.get(i), left + 16, statusY + i * 10, pending ? 0xFFB8D779 : 0xFFF1BA88);
		}
		graphics.textWithWordWrap(
			this.font,
			Component.translatable("auth.elrirel.warning"),
			left + 16,
			actionY + 54,
			panelWidth - 32,
			0xFFADBBA6
		);
		super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
	}

	/**
	 * The key comes from the enum name, so CONFIRMATION uses auth.elrirel.error.confirmation, with
	 * the same bounds as validation.
	 */
	private Component errorText(AuthStatePayload.Error error) {
		return Component.translatable(
			"auth.elrirel.error." + error.name().toLowerCase(Locale.ROOT),
			mode == AuthStatePayload.Mode.REGISTER ? minimum : 1,
			maximum
		);
	}
}
