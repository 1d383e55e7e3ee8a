package org.neo4j.plugins;

import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.collection.CollectResult;
import org.eclipse.aether.collection.DependencyCollectionException;
import org.eclipse.aether.internal.impl.collect.DefaultDependencyCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class RobustDependencyCollector extends DefaultDependencyCollector {

    Logger log = LoggerFactory.getLogger(RobustDependencyCollector.class);

    /**
     * If we get an incomplete DAG result because a subset of the nodes error'ed out,
     * log the exception as a warning and return the partial result.
     */
    @Override
    public CollectResult collectDependencies(RepositorySystemSession session, CollectRequest request) throws DependencyCollectionException {

        try {
            return super.collectDependencies(session, request);
        } catch (DependencyCollectionException e) {

            // Passing the exception keeps its stack trace, since it is not rethrown.
            log.warn("suppressed dependency error", e);
            // Returns the partial graph held by the exception; callers get no error and may see
            // missing nodes.
            return e.getResult();
        }
    }
}
