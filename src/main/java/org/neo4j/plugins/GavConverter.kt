package org.neo4j.plugins

import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact

fun yarnCoordsToArtifact(coords: String): Artifact = DefaultArtifact(yarnCoordsToMaven(coords))

fun yarnCoordsToMaven(coords: String) = coords.replace('/', ':').replace('@', ':')
