/*
 * Hides scene objects on the side that the CreatorVisibility state excludes. execute visits every
 * entity that has CreatorVisibility and whose CreatorVisibility, Mesh or Visible component
 * changed. It fetches the entity's scene object from SceneObjectSystem and hides it once the
 * object arrives. getDependencies names VisibleSystem and MeshCreationSystem.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

class CreatorVisibilitySystem : SystemBase() {

	override fun execute() {

		val iterator = Query.where { changed(CreatorVisibility.id, Mesh.id, Visible.id) and has(CreatorVisibility.id) }.eval().iterator()
		while (iterator.hasNext()) {
			val entity = iterator.next()
			val sceneObjectSystem =
				systemManager.findSystem(SceneObjectSystem::class)
			// CREATOR_ONLY_INVISIBLE hides the object when isLocal is true, and
			// CREATOR_ONLY_VISIBLE hides it when isLocal is false.
			when (entity.getComponent<CreatorVisibility>().state) {
				CreatorVisibilityState.CREATOR_ONLY_INVISIBLE ->
					if (entity.isLocal) {
						// A null result skips hiding, and the entity is visited again only after a
						// later change to one of the three watched components.
						sceneObjectSystem.getSceneObject(entity)?.thenAccept { obj ->
							obj.setIsVisible(false)
						}
					}

				CreatorVisibilityState.CREATOR_ONLY_VISIBLE ->
					if (!entity.isLocal) {
						sceneObjectSystem.getSceneObject(entity)?.thenAccept { obj ->
							obj.setIsVisible(false)
						}
					}
			}


		}
	}

	override fun getDependencies(): SystemDependencies =
		SystemDependencies(mutableSetOf(SystemDependencyConfig(VisibleSystem::class), SystemDependencyConfig(MeshCreationSystem::class)))

}
