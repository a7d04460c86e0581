/*
 * An immutable receipt line whose constructor stores all eight values as given, with no parsing or
 * formatting. Quantities and amounts must therefore already be formatted text when the item is
 * built.
 */
package model;

/**
 * Um item do cupom, com os valores já em texto.
 */
public class ReceiptItem {
	private final String itemNumber;
	private final String code;
	private final String fullCode;
	private final String description;
	private final String quantity;
	private final String unit;
	private final String unitValue;
	private final String totalValue;

	/**
	 * The eight arguments are positional and all strings, so swapping, for example, unitValue and
	 * totalValue compiles without any warning.
	 */
	public ReceiptItem(String itemNumber, String code, String fullCode, String description, String quantity,
			String unit, String unitValue, String totalValue) {
		this.itemNumber = itemNumber;
		this.code = code;
		this.fullCode = fullCode;
		this.description = description;
		this.quantity = quantity;
		this.unit = unit;
		this.unitValue = unitValue;
		this.totalValue = totalValue;
	}

	public String getItemNumber() {
		return itemNumber;
	}

	public String getCode() {
		return code;
	}

	public String getFullCode() {
		return fullCode;
	}

	public String getDescription() {
		return description;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitValue() {
		return unitValue;
	}

	public String getTotalValue() {
		return totalValue;
	}
}
