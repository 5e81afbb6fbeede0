package util;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonException;
import com.esotericsoftware.jsonbeans.OutputType;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import exceptions.JsonParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import models.App;
import models.AppsList;
import models.UsersList;
import models.VerifyApp;
import models.rules.RuleList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilidades para leer y escribir ficheros JSON.
 */
public class JSONParser {

    /**
     * Directorio por defecto para los ficheros JSON.
     */
    public static final String DEFAULT_OUTPUT_DIR = "." + File.separator + "conf" + File.separator;

    /**
     * Nombre del fichero de usuarios.
     */
    public static final String DEFAULT_USERS_FILE = "users.json";

    /**
     * Nombre del fichero de aplicaciones.
     */
    public static final String DEFAULT_APPS_FILE = "apps.json";

    /**
     * Suffix added to an app name to form its rule file name, as in "facturas" -> "facturas.json".
     */
    private static final String JSON_EXTENSION = ".json";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Escribe un objeto en formato JSON en el fichero indicado
     * @param o Objeto a escribir
     * @param writer Fichero
     */
    private static void writeToJson(Object o, Writer writer) {
        // A new Json instance on each call keeps no settings between writes. Output type json
        // writes standard JSON with quoted names instead of the library's relaxed default.
        Json json = new Json();
        json.setOutputType(OutputType.json);
        // The writer is not closed here. The caller's try-with-resources closes it, and that is
        // what flushes the buffered text to the file or stream.
        json.toJson(o, writer);
    }

    private JSONParser() {
        // Constructor para evitar la instanciación
    }

    /**
     * Lee los usuarios del fichero de usuarios
     * @return Lista de usuarios
     * @throws JsonParsingException Si hay alguna excepción
     */
    public static UsersList getUsers() throws JsonParsingException {
        // Resolves against the working directory, giving ./conf/users.json with the platform
        // separator.
        Path usersFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE);
        // Leemos el fichero de usuarios
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            // Files.newBufferedReader decodes UTF-8, the same charset the remote readers set
            // explicitly.
            return new Json().fromJson(UsersList.class, reader);
        } catch (NoSuchFileException e) {
            // A missing file is not an error here. The method returns null, so callers must check
            // for null before using the list. The NoSuchFileException catch must stay ahead of the
            // IOException catch, which would otherwise take it.
            LOGGER.info("No existe fichero de configuración de usuarios");
            return null;
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
        } catch (JsonException e) {
            throw new JsonParsingException("Fichero de usuarios mal formado", e);
        }
    }

    /**
     * Lee los usuarios del fichero de usuarios remoto
     * @param connection Conexión con el servidor de la VPeTSI
     * @return Lista de usuarios
     * @throws JsonParsingException Si hay alguna excepción
     */
    public static UsersList getUsersFromConnection(SshConnection connection) throws JsonParsingException {
        // If getUsersJSON throws, no reader exists yet, so there is nothing to close.
        try (Reader reader = new InputStreamReader(connection.getUsersJSON(), StandardCharsets.UTF_8)) {
            return new Json().fromJson(UsersList.class, reader);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
        } catch (SftpException e) {
            // Every SftpException from opening the remote file is reported as a missing file and
            // yields null. A lost connection or a denied permission therefore looks the same as
            // having no configuration.
            LOGGER.info("No existe fichero de configuración de usuarios");
            return null;
        } catch (JsonException e) {
            throw new JsonParsingException("Fichero de usuarios mal formado", e);
        }
    }

    /**
     * Guarda los usuarios en el fichero de usuarios
     * @param users Usuarios que se quieren guardar
     * @throws JsonParsingException Si hay alguna excepción
     */
    public static void writeUsers(UsersList users) throws JsonParsingException {
        // Primero verificamos si existe el directorio donde almacenar los ficheros
        Path outputDir = Paths.get(DEFAULT_OUTPUT_DIR);
        try {
            // Does nothing when ./conf already exists. It fails only if the directory cannot be
            // created or a non-directory file is in the way.
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al intentar crear los directorios", e);
        }

        // Escribimos el fichero de usuarios
        Path usersFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE);
        // The file is created or truncated when opened, so the old content is gone even if
        // serialization then fails.
        try (Writer writer = Files.newBufferedWriter(usersFile)) {
            writeToJson(users, writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al guardar los usuarios", e);
        }
    }

    /**
     * Guarda los usuarios en el fichero de usuarios remoto
     * @param users Usuarios que se quieren guardar en el servidor
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay alguna excepción
     */
    public static void writeUsersToConnection(UsersList users, SshConnection connection)
            throws JsonParsingException {
        // Escribimos el fichero de usuarios
        try (Writer writer = new OutputStreamWriter(connection.setUsersJSON(), StandardCharsets.UTF_8)){
            // The remote upload is completed only when the writer closes at the end of the try
            // block. Closing the OutputStreamWriter also closes the SFTP stream.
            writeToJson(users, writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al guardar los usuarios", e);
        } catch (SftpException e) {
            throw new JsonParsingException("Error en la conexión SFTP al guardar los usuarios", e);
        }
    }

    /**
     * Lee las aplicaciones desde el fichero de aplicaciones
     * @return Lista de aplicaciones
     * @throws JsonParsingException Si hay algún error
     */
    public static AppsList getApps() throws JsonParsingException {
        Path appsFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE);
        // Leemos el fichero de aplicaciones
        try (Reader reader = Files.newBufferedReader(appsFile)) {
            return new Json().fromJson(AppsList.class, reader);
        } catch (NoSuchFileException e) {
            LOGGER.info("No existe fichero de configuración de aplicaciones");
            // Same rule as for users: a missing file gives null, not an exception.
            return null;
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
        } catch (JsonException  e) {
            throw new JsonParsingException("Fichero de aplicaciones mal formado", e);
        }
    }

    /**
     * Lee las aplicaciones desde el fichero de aplicaciones remoto
     * @param connection Conexión con el servidor de la VPeTSI
     * @return Lista de aplicaciones
     * @throws JsonParsingException Si hay algún error
     */
    public static AppsList getAppsFromConnection(SshConnection connection) throws JsonParsingException {
        // Leemos el fichero de aplicaciones
        try (Reader reader = new InputStreamReader(connection.getAppsJSON(), StandardCharsets.UTF_8)) {
            return new Json().fromJson(AppsList.class, reader);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
        } catch (SftpException e) {
            LOGGER.info("No existe fichero de configuración de aplicaciones");
            // Any SftpException is treated as no remote apps file and gives null.
            return null;
        } catch (JsonException e) {
            throw new JsonParsingException("Fichero de aplicaciones mal formado", e);
        }
    }

    /**
     * Guarda las aplicaciones en el fichero de aplicaciones
     * @param apps Aplicaciones que se quieren guardar
     * @throws JsonParsingException Si hay algún error
     */
    public static void writeApps(AppsList apps) throws JsonParsingException {
        // Primero verificamos si existe el directorio donde almacenar los ficheros
        Path outputDir = Paths.get(DEFAULT_OUTPUT_DIR);
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al intentar crear los directorios", e);
        }

        // Escribimos el fichero de aplicaciones
        Path appsFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE);
        try (Writer writer = Files.newBufferedWriter(appsFile)) {
            writeToJson(apps, writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al guardar las aplicaciones", e);
        }
    }

    /**
     * Guarda las aplicaciones en el fichero de aplicaciones remoto
     * @param apps Aplicaciones que se quieren guardar
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    public static void writeAppsToConnection(AppsList apps, SshConnection connection)
            throws JsonParsingException {
        // Escribimos el fichero de aplicaciones
        try (Writer writer = new OutputStreamWriter(connection.setAppsJSON(), StandardCharsets.UTF_8)) {
            writeToJson(apps, writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al guardar las aplicaciones", e);
        } catch (SftpException e) {
            throw new JsonParsingException("Error en la conexión SFTP al guardar las aplicaciones", e);
        }
    }

    /**
     * Lee las reglas desde los ficheros JSON correspondientes de un conjunto de aplicaciones. Añade cada regla leída
     * a la lista de aplicaciones
     * @param apps Lista de aplicaciones
     * @throws JsonParsingException Si hay algún error
     */
    public static void readRules(List<VerifyApp> apps) throws JsonParsingException {
        // Stops at the first app whose rule file cannot be read. Apps handled before it keep the
        // rule lists already set.
        for (VerifyApp app : apps) {
            readAppRules(app);
        }
    }

    /**
     * Lee las reglas de una aplicación desde el fichero JSON correspondiente y las añade a la aplicación
     * @param app Aplicación
     * @throws JsonParsingException Si hay algún error
     */
    private static void readAppRules(VerifyApp app) throws JsonParsingException {
        // For an app named "facturas" this reads ./conf/facturas.json.
        Path ruleFile = Paths.get(DEFAULT_OUTPUT_DIR + app.getName() + JSON_EXTENSION);
        try (Reader reader = Files.newBufferedReader(ruleFile)) {
            app.setRuleList(new Json().fromJson(RuleList.class, reader));
        } catch (NoSuchFileException e) {
            // A missing file leaves the app's current rule list untouched.
            LOGGER.info("No existen reglas para la aplicacion {}", app.getName());
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al leer las reglas de la aplicación " + app.getName(), e);
        } catch (JsonException e) {
            throw new JsonParsingException("Fichero de reglas de la aplicación " + app.getName() + " mal formado", e);
        }
    }

    /**
     * Lee las reglas desde el repositorio remoto de un conjunto de aplicaciones. Añade cada regla leída a la lista de
     * aplicaciones
     * @param apps Lista de aplicaciones
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    public static void readRulesFromConnection(List<VerifyApp> apps, SshConnection connection) throws JsonParsingException {
        for (VerifyApp app : apps) {
            readAppRulesFromConnection(app, connection);
        }
    }

    /**
     * Lee las reglas de una aplicación desde el repositorio remoto y las añade a la aplicación
     * @param app Aplicación
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    private static void readAppRulesFromConnection(VerifyApp app, SshConnection connection)
            throws JsonParsingException {
        // Reads <path>/conf/<name>.json on the server, the same layout as the local files.
        try (Reader reader = new InputStreamReader(connection.getRules(app.getName()), StandardCharsets.UTF_8)) {
            app.setRuleList(new Json().fromJson(RuleList.class, reader));
        } catch (SftpException e) {
            // Any SftpException, not only a missing file, counts as having no rules and leaves the
            // rule list as it was.
            LOGGER.info("No existen reglas para la aplicacion {}", app.getName());
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al leer las reglas de la aplicación " + app.getName(), e);
        } catch (JsonException e) {
            throw new JsonParsingException("Fichero de reglas de la aplicación " + app.getName() + " mal formado", e);
        }
    }

    /**
     * Guarda las reglas de una lista de aplicaciones a sus ficheros JSON correspondientes y borra los ficheros que no
     * sean de aplicaciones
     * @param apps Lista de aplicaciones
     * @throws JsonParsingException Si hay algún error
     */
    public static void writeRules(List<VerifyApp> apps) throws JsonParsingException {
        for (VerifyApp app : apps) {
            writeAppRules(app);
        }
        // Runs only after every rule file has been written, and uses the same list. Files of
        // listed apps are kept and only orphans are removed. If any write throws, nothing is
        // deleted.
        deleteRulesWithoutApps(apps);
    }

    /**
     * Guarda las reglas de una aplicación al fichero JSON correspondiente
     * @param app Aplicación
     * @throws JsonParsingException Si hay algún error
     */
    private static void writeAppRules(VerifyApp app) throws JsonParsingException {
        // The directory is not created here. If ./conf is absent, the writer fails and the
        // IOException becomes a JsonParsingException.
        Path ruleFile = Paths.get(DEFAULT_OUTPUT_DIR + app.getName() + JSON_EXTENSION);
        try (Writer writer = Files.newBufferedWriter(ruleFile)) {
            writeToJson(app.getRuleList(), writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al guardar las reglas de la aplicación " + app.getName(), e);
        }
    }

    /**
     * Borra los ficheros de reglas que no se correspondan con aplicaciones
     * @param apps Lista de aplicaciones
     * @throws JsonParsingException Si hay algún error
     */
    private static void deleteRulesWithoutApps(List<VerifyApp> apps) throws JsonParsingException {
        // Only the top level of ./conf is scanned; subdirectories are not descended into.
        try (DirectoryStream<Path> rulesDir = Files.newDirectoryStream(Paths.get(DEFAULT_OUTPUT_DIR))) {
            rulesDir.forEach(ruleFile -> {
                // The order of the two checks matters. checkConfigFile guarantees a ".json"
                // suffix, so removeExtension always finds a dot. apps.json and users.json are
                // never deleted. Example: "old.json" is deleted when no app is named "old".
                if (checkConfigFile(ruleFile.getFileName().toString()) &&
                        checkRuleFile(removeExtension(ruleFile.getFileName().toString()), apps)) {
                    try {
                        // A checked exception cannot leave the forEach lambda. deleteIfExists
                        // returns false instead of failing if the file vanished meanwhile.
                        Files.deleteIfExists(ruleFile);
                    } catch (IOException e) {
                        // Un fallo al borrar no interrumpe el guardado; solo se registra
                        LOGGER.warn("Error al intentar borrar el fichero de reglas " + ruleFile, e);
                    }
                }
            });
        } catch (IOException e) {
            throw new JsonParsingException("Error al abrir el directorio de las reglas", e);
        }
    }

    /**
     * Guarda las reglas de una lista de aplicaciones en el repositorio remoto y borra los ficheros que no sean de
     * aplicaciones
     * @param apps Lista de aplicaciones
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    public static void writeRulesToConnection(List<VerifyApp> apps, SshConnection connection)
            throws JsonParsingException {
        for (VerifyApp app : apps) {
            writeAppRulesToConnection(app, connection);
        }
        deleteRulesWithoutAppsFromConnection(apps, connection);
    }

    /**
     * Guarda las reglas de una aplicación en el repositorio remoto
     * @param app Aplicación
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    private static void writeAppRulesToConnection(VerifyApp app, SshConnection connection)
            throws JsonParsingException {
        try (Writer writer = new OutputStreamWriter(connection.setRules(app.getName()), StandardCharsets.UTF_8)) {
            writeToJson(app.getRuleList(), writer);
        } catch (IOException e) {
            throw new JsonParsingException("Error de I/O al escribir las reglas de la aplicación " + app.getName(), e);
        } catch (SftpException e) {
            throw new JsonParsingException("Error en la conexión SFTP al escribir las reglas de la aplicación " +
                    app.getName(), e);
        }
    }

    /**
     * Borra del repositorio remoto los ficheros de reglas que no se correspondan con aplicaciones
     * @param apps Lista de aplicaciones
     * @param connection Conexión con el servidor de la VPeTSI
     * @throws JsonParsingException Si hay algún error
     */
    private static void deleteRulesWithoutAppsFromConnection(List<VerifyApp> apps, SshConnection connection)
            throws JsonParsingException {
        try {
            // The remote listing also contains "." and "..". They are skipped explicitly.
            for (ChannelSftp.LsEntry entry: connection.getRulesDirContent()) {
                if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..") &&
                        checkConfigFile(entry.getFilename()) &&
                        checkRuleFile(removeExtension(entry.getFilename()), apps)) {
                    // deleteRule takes the bare file name and prefixes the remote conf directory
                    // itself.
                    connection.deleteRule(entry.getFilename());
                }
            }
        } catch (SftpException e) {
            // Unlike the local variant, one failed removal stops the scan. Files already removed
            // stay removed.
            throw new JsonParsingException("Error durante el borrado de las reglas sin aplicación", e);
        }
    }

    /**
     * Elimina la extensión de un nombre de fichero
     * @param fileName Nombre del fichero
     * @return Nombre sin la extensión
     */
    private static String removeExtension(String fileName) {
        // Cuts at the last dot, so "a.b.json" gives "a.b". A name with no dot throws
        // StringIndexOutOfBoundsException; both callers test for ".json" first.
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /**
     * Comprueba si un fichero es un fichero de reglas. Pasos:
     * <ul>
     *     <li>Comprueba si tiene extensión JSON</li>
     *     <li>Comprueba que no sea los ficheros de configuración de usuarios o aplicaciones</li>
     * </ul>
     * @param fileName Nombre del fichero
     * @return Verdadero si el fichero es de reglas, falso en otro caso
     */
    private static boolean checkConfigFile(String fileName) {
        // The comparison is case-sensitive.
        return fileName.endsWith(JSON_EXTENSION) && !fileName.equals(DEFAULT_APPS_FILE) && !fileName.equals(DEFAULT_USERS_FILE);
    }

    /**
     * Comprueba si un nombre de fichero de reglas no se corresponde con ninguna aplicación
     * @param fileName Nombre del fichero de reglas
     * @param apps Lista de aplicaciones
     * @return Verdadero si no hay ninguna aplicación que coincida con el nombre del fichero, falso en otro caso
     */
    private static boolean checkRuleFile(String fileName, List<VerifyApp> apps) {
        // With an empty app list this is true for every name, so every rule file is then deleted.
        return apps.stream().map(App::getName).noneMatch(fileName::equals);
    }
}
