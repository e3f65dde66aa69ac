/**
 * A text value, as written between double quotes.
 */
public class QuotedText extends TextNode {
	public final String text;

	public QuotedText(String text) {
		this.text = text;
	}

	public String text() {
		return text;
	}
}
