package types;

/**
 * Alinhamento da impressão.
 */
public enum Alignment {
	left, POS_IMP_CENTRO, POS_IMP_DIREITA
}
