/*
 * Holds a set of rectangular buttons, draws the enabled ones and sends each touch to the first
 * enabled button containing it. Layout uses a bottom-left origin, so touches are flipped with
 * height, which must be set to the screen height before input arrives. Buttons sit in a HashSet,
 * so if they overlap, which one receives the touch is not set by the order they were added.
 */
package org.talverel.beaver;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashSet;
import java.util.Set;

public class ButtonInputProcessor implements InputProcessor {

	public int height;

	public static class Button {
		public float x0, y0, x1, y1;
		public ButtonListener listener;
		public String text;
		public Sprite sprite;
		public float rotation;
		public boolean enabled;
		public float textScale = 1.0f;
		public float verticalBias = 1.0f;

		/**
		 * This constructor leaves enabled false, so the button is neither drawn nor touchable
		 * until enabled.
		 */
		public Button(ButtonListener listener) {
			this.listener = listener;
		}

		public Button(ButtonListener listener, String text, Sprite sprite, float rotation) {
			this.listener = listener;
			this.text = text;
			this.sprite = sprite;
			this.rotation = rotation;
			enabled = true;
		}

		public Button(ButtonListener listener, Sprite sprite, float rotation) {
			this(listener, null, sprite, rotation);
		}

		/**
		 * Half-open rectangle: the left and bottom edges count as inside, the right and top edges
		 * do not.
		 */
		public boolean inside(float x, float y) {
			return x >= x0 && x < x1 && y >= y0 && y < y1;
		}

		public void setPosAndSize(float x, float y, float w, float h) {
			x0 = x;
			y0 = y;
			x1 = x + w;
			y1 = y + h;
		}

		public void setCorners(float x0, float y0, float x1, float y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	Set<Button> buttons = new HashSet<Button>();
	public void addButton(Button b) {
		buttons.add(b);
	}

	public void draw(SpriteBatch batch, BeaverGame game) {
		for (Button b : buttons) {
			if (b.enabled) {
				if (b.sprite != null) {
					// The sprite is inset by margin on every side, e.g. a 100-wide button with
					// margin 5 draws a 90-wide sprite, and it rotates about its own centre.
					b.sprite.setPosition(b.x0 + margin, b.y0 + margin);
					b.sprite.setSize(b.x1 - b.x0 - 2 * margin, b.y1 - b.y0 - 2 * margin);
					b.sprite.setOrigin(b.sprite.getWidth() * 0.5f, b.sprite.getHeight() * 0.5f);
					b.sprite.setRotation(b.rotation);
					b.sprite.draw(batch);
					if (game != null) {
						if (b.text != null) {
							// Text line height is 45% of the button height times textScale. For a
							// button from y 0 to 100 that is 45, and with bias 1 the top of the
							// text sits at 50 + 22.5 = 72.5.
							BitmapFont font = game.getFont(1, (b.y1 - b.y0) * 0.45f * b.textScale);
							font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
							font.drawMultiLine(batch, b.text, b.x0, 0.5f * (b.y1 + b.y0) + .45f * 0.5f * (b.y1 - b.y0) * b.textScale * b.verticalBias, b.x1 - b.x0, BitmapFont.HAlignment.CENTER);
						}
					}
				}
			}
		}
	}

	public interface ButtonListener {
		public void touchDown(int screenX, int screenY, int pointer,
				int button);
	}

	public int margin = 0;

	public void setMargin(int margin) {
		this.margin = margin;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}
	@Override
	public boolean keyUp(int keycode) {
		return false;
	}
	@Override
	public boolean keyTyped(char character) {
		return false;
	}
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		boolean handled = false;
		for (Button b : buttons) {
			// Flips y to the bottom-left origin, and the listener receives the flipped value. Only
			// the first enabled hit is handled.
			if (b.enabled && b.inside(screenX, height - screenY)) {
				b.listener.touchDown(screenX, height - screenY, pointer, button);
				handled = true;
				break;
			}	
		}
		return handled;
	}
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	@Override
	public boolean scrolled(int amount) {
		return false;
	}
}
