package ar.com.na8.fandanz.model;

/**
 * A country of the country list: its ISO code and display name.
 */
public class Country {

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
