package br.com.dorteto.passenger.drivermachine.obj.telas;

/**
 * Guarda em memória a última foto de taxista baixada (ObterFotoService), para não baixar de novo.
 */
public class FotoClienteBufferObj {

    private static FotoClienteBufferObj me;

    private byte[] foto;
    private int id;

    private FotoClienteBufferObj() {

    }

    public static FotoClienteBufferObj getInstance() {

        if (me == null) {
            me = new FotoClienteBufferObj();
        }

        return me;

    }

    /**
     * @param id id do taxista
     * @return a foto guardada desse taxista, ou null se não houver
     */
    public byte[] getFoto(int id) {
        return foto != null && this.id == id ? foto : null;
    }

    public void setFoto(byte[] foto, int id) {
        this.foto = foto;
        this.id = id;
    }

    public void apagar() {
        foto = null;
        id = 0;
    }

}
