package controllers;

/**
 * Interfaz de los controladores que van a poder utilizar el exlporador remoto de ficheros.
 */
public interface UseRemoteFilesExplorerController {
    /**
     * Establece la ruta del fichero seleccionado en el explorador.
     *
     * @param path Ruta del fichero seleccionado.
     */
    void setPath(String path);
}
