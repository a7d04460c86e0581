package params;

/**
 * Uma transferência crua: quantos bytes enviar e se a resposta deve ser lida.
 */
public class TransferParams {
	public final int length;
	public final boolean readReply;

	public TransferParams(int length, boolean readReply) {
		this.length = length;
		this.readReply = readReply;
	}
}
