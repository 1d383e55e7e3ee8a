/*
 * Sets up the Maven resolver pieces that PluginResolver is built from: a repository system, a
 * session that stores downloads in a local directory, and a remote list that holds only Maven
 * Central. newRepositorySystem registers transport components on the given service locator and
 * swaps in RobustDependencyCollector, and newRepositorySystemSession then needs that system to
 * create its local repository manager.
 */
package org.neo4j.plugins

import java.nio.file.Paths
import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory
import org.eclipse.aether.impl.DefaultServiceLocator
import org.eclipse.aether.internal.impl.DefaultRepositorySystem
import org.eclipse.aether.repository.LocalRepository
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory
import org.eclipse.aether.spi.connector.transport.TransporterFactory
import org.eclipse.aether.transport.file.FileTransporterFactory
import org.eclipse.aether.transport.http.HttpTransporterFactory
import org.neo4j.plugins.logging.JsonTransferListener

/**
 * Resolves to .neo4j-plugin/repository under the running user's home directory.
 */
val DEFAULT_LOCAL_REPO_DIR = Paths.get(System.getProperty("user.home")).resolve(".neo4j-plugin/repository").toString()

fun newRepositorySystem(locator: DefaultServiceLocator): RepositorySystem {
    locator.addService(RepositoryConnectorFactory::class.java, BasicRepositoryConnectorFactory::class.java)
    locator.addService(TransporterFactory::class.java, FileTransporterFactory::class.java)
    // With both transporters registered, repositories can be reached through file URLs as well as
    // over HTTP and HTTPS.
    locator.addService(TransporterFactory::class.java, HttpTransporterFactory::class.java)
    // The cast is needed because setDependencyCollector exists only on DefaultRepositorySystem.
    val system = locator.getService(RepositorySystem::class.java) as DefaultRepositorySystem
    val dependencyCollector = RobustDependencyCollector()
    // The collector takes its services from the same locator, so it shares the system's
    // components.
    dependencyCollector.initService(locator)
    system.setDependencyCollector(dependencyCollector)
    return system
}

fun newRepositorySystemSession(system: RepositorySystem, localRepoDir: String): DefaultRepositorySystemSession {
    val session = MavenRepositorySystemUtils.newSession()
    val localRepo = LocalRepository(localRepoDir)
    session.localRepositoryManager = system.newLocalRepositoryManager(session, localRepo)
    session.setTransferListener(JsonTransferListener())
    return session
}

/**
 * Each call returns a new mutable list with only the central repository.
 */
fun newRepositories(): List<RemoteRepository> = arrayListOf(newCentralRepository())

private fun newCentralRepository(): RemoteRepository = RemoteRepository.Builder("central", "default", "https://repo.maven.apache.org/maven2/").build()
