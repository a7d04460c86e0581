package types;

/**
 * Alinhamento da impressão.
 */
public enum Alignment {
	POS_IMP_ESQUERDA, POS_IMP_CENTRO, POS_IMP_DIREITA
}
