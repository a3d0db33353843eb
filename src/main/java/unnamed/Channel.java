package unnamed;

/**
 * One row of cat_channels. The id is the server's channel id, which the stream map is asked for;
 * the number is what the remote's digits select.
 */
public class Channel {
	private final String id;
	private final String number;
	private final String name;
	private final String category;

	Channel(String id, String number, String name, String category) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		return String.format("%s %s (id %s)", number, name, id);
	}
}
