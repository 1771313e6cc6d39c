/*
 * Loads, caches and attaches scene meshes to entities, choosing a path by the scheme of the mesh
 * URI. "mesh" URIs go to registered async or sync creators and are kept per entity in
 * otherMeshes_. "gfx" URIs are fetched one at a time on a single-thread dispatcher. Other schemes
 * apply any hot-reload override, build a load token from the URI, shader override and scene
 * override, and share one CompletableFuture per token in requestedMeshes_. Attachment runs on the
 * Main dispatcher and completes the entity's SceneObject future, which createdRenderObjects_
 * records so that a later replace or delete can destroy it. sweepUnusedMeshes and destroy release
 * cached meshes, and four introspection gauges report the map sizes.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Handles loading and modifying meshes
 *
 * MeshManager makes it easy to interoperate with meshes without worrying about resource lifetimes.
 * It caches loaded meshes -- so reloading the same mesh twice just reuses the already loaded resources.
 * MeshCreators can be registered per base URL, so meshes can be loaded from assets, raw urls or procedurally generated.
 * Setting the mesh for an Entity will update it automatically.
 *
 * @param scene - The scene containing the meshes being managed.
 * @param meshCreators - A map of URI -> creator functions for procedural/custom meshes.
 * @param sceneObjectSystem - The SceneObjectSystem instance handling scene objects.
 */
class MeshManager(
    val scene: Scene,
    val meshCreators: HashMap<String, (Entity) -> SceneMesh>,
    val sceneObjectSystem: SceneObjectSystem,
) {
    /** Maps entities to their associated SceneObject rendering data. */
    private val createdRenderObjects_: ConcurrentMap<Entity, CompletableFuture<SceneObject>> = ConcurrentHashMap()

    /** Cache loaded meshes by URI to avoid redundant loading. */
    private val requestedMeshes_: ConcurrentMap<String, CompletableFuture<SceneMesh>> = ConcurrentHashMap()

    /** Meshes created by scheme-specific loaders (e.g., "mesh://"). */
    internal val otherMeshes_: ConcurrentMap<Entity, SceneMesh> = ConcurrentHashMap()

    /** Maps original mesh URIs to reloaded variants (hot-reload support). */
    private val reloadedMeshes_: ConcurrentMap<Uri, Uri> = ConcurrentHashMap()

    /** Caches user-registered URI-based mesh loaders per normalized base URL. */
    private val uriMeshCreators_: ConcurrentMap<String, (Entity, Uri) -> SceneMesh> = ConcurrentHashMap()

    /** Caches user-registered async mesh creators per normalized base URL. */
    private val asyncUriMeshCreators_: ConcurrentMap<String, suspend (Entity, Uri) -> SceneMesh> =
        ConcurrentHashMap()
    /** Coroutine scope for lifecycle management. */
    internal val scope = MainScope()

    /** Single-threaded dispatcher for gfx mesh loading. */
    private val gfxDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Built once at construction and closed in destroy. Each gauge reads its map's size every time
     * it is sampled, not once at registration. A registration that fails adds no handle, so the
     * list can hold fewer than four entries.
     */
    private val introspectionHandles: List<Handle> =
        buildList {
            // Registers a Gauge node; the try/catch shields against the
            // IllegalStateException thrown on duplicate paths.
            fun registerIntrospection(
                path: String,
                description: String,
                reader: () -> Value,
            ) {
                // add here is the buildList receiver's add, so a handle is appended only when
                // register returns normally.
                try {
                    add(
                        IntrospectionRegistry.register(
                            Node(
                                path = path,
                                type = NodeType.Gauge,
                                visibility = Visibility.Debug,
                                description = description,
                                read = reader,
                                units = "count",
                            ),
                        ),
                    )
                } catch (e: IllegalStateException) {
                    // No handle is stored for this path, so destroy closes nothing for it.
                    Log.w("MeshManager", "Introspection node already registered; skipping $path: ${e.message}")
                }
            }

            // Counts every entity's scene object future in createdRenderObjects_, including
            // futures still pending.
            registerIntrospection(
                path = "/aether/assets/mesh_manager/scene_objects",
                description = "Scene objects created by MeshManager",
            ) {
                // ConcurrentHashMap.size is only an estimate while other threads are updating the
                // map, which is good enough for a gauge.
                Value.LongValue(createdRenderObjects_.size.toLong())
            }

            registerIntrospection(
                path = "/aether/assets/mesh_manager/requested_meshes",
                description = "Meshes requested and cached by URI",
            ) {
                // Counts load tokens, and a token is a URI, shader and scene combination. One file
                // loaded with two shader overrides therefore counts twice.
                Value.LongValue(requestedMeshes_.size.toLong())
            }

            registerIntrospection(
                path = "/aether/assets/mesh_manager/other_meshes",
                description = "Directly-attached meshes (mesh:// scheme)",
            ) {
                // Reports the per-entity meshes made by creators or passed to
                // setMeshForEntityDirectly.
                Value.LongValue(otherMeshes_.size.toLong())
            }

            registerIntrospection(
                path = "/aether/assets/mesh_manager/reloaded_uris",
                description = "Hot-reloaded mesh URI mappings",
            ) {
                // Counts the mappings added by addReloadedMeshes.
                Value.LongValue(reloadedMeshes_.size.toLong())
            }
        }

    /**
     * Registers a custom mesh creator for a base URL.
     *
     * @param baseUrl The base URL (query and fragment are ignored) for which the creator will handle meshes.
     * @param creator A function that produces a SceneMesh based on the provided Entity and URI.
     */
    fun registerMeshCreator(
        baseUrl: String,
        creator: (Entity, Uri) -> SceneMesh,
    ) {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        // An existing creator under the same key is silently replaced.
        uriMeshCreators_[normalizedBaseUrl] = creator
    }

    /** Unregisters a previously registered mesh creator for the given base URL. */
    fun unregisterMeshCreator(baseUrl: String) {
        // Only uriMeshCreators_ is keyed by the normalized form. The constructor map is removed
        // from with the raw baseUrl below, so an entry there goes only if its key equals the
        // passed string exactly.
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        uriMeshCreators_.remove(normalizedBaseUrl)
        // Also handle the meshCreators map from constructor
        meshCreators.remove(baseUrl)
    }

    /**
     * Registers a suspend function (Coroutine) for a base URL.
     * This allows the creator to use suspending calls without blocking threads.
     */
    fun registerAsyncMeshCreator(
        baseUrl: String,
        creator: suspend (Entity, Uri) -> SceneMesh,
    ) {
        // In setMeshForEntity an async creator is tried before any sync creator, so registering
        // both for one base URL means the sync one is never used for "mesh" URIs.
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        asyncUriMeshCreators_[normalizedBaseUrl] = creator
    }

    /** Unregisters a previously registered async mesh creator for the given base URL. */
    fun unregisterAsyncMeshCreator(baseUrl: String) {
        // Only the async map is touched, and a sync creator for the same URL stays registered.
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        asyncUriMeshCreators_.remove(normalizedBaseUrl)
    }

    /**
     * Normalizes a URI for comparison by removing query parameters and fragments.
     * Example: "custom://foo?i=0&q=1#frag" -> "custom://foo"
     */
    private fun normalizeBaseUrl(url: String): String =
        try {
            // This is the same clearQuery/fragment(null) chain that findMeshCreator and
            // findAsyncMeshCreator apply to lookups, so registration keys and lookup keys are
            // built alike.
            Uri
                .parse(url)
                .buildUpon()
                .clearQuery()
                .fragment(null)
                .build()
                .toString()
        } catch (e: Exception) {
            // On any exception the raw string becomes the key, so it matches only a URI whose
            // normalized form equals that string exactly.
            url
        }

    private fun findMeshCreator(uri: Uri): ((Entity, Uri) -> SceneMesh)? {
        // First use the normalized URI for uriMeshCreators_
        val normalized = uri.buildUpon().clearQuery().fragment(null).build().toString()
        // let is inline, so this return exits findMeshCreator itself. Constructor creators below
        // take only the entity and are wrapped in a lambda that ignores the URI.
        uriMeshCreators_[normalized]?.let { return it }
        // Try the full URI, e.g., "custom://gen/box"
        meshCreators[uri.toString()]?.let { return { entity, _ -> it(entity) } }
        // Then, try with clearQuery().fragment(null), same as we do with uriMeshCreators_,
        // to maintain backward compatibility with meshCreators from constructor
        meshCreators[normalized]?.let { return { entity, _ -> it(entity) } }

        // Not found
        return null
    }

    /**
     * Only the registry map is searched, because the constructor map holds sync creators only.
     */
    private fun findAsyncMeshCreator(uri: Uri): (suspend (Entity, Uri) -> SceneMesh)? {
        val normalized = uri.buildUpon().clearQuery().fragment(null).build().toString()
        asyncUriMeshCreators_[normalized]?.let { return it }
        return null
    }

    /**
     * Preloads a mesh from a file asset into the cache for later use with entities.
     *
     * @param meshSimpleUri The unresolved simple URI for the mesh.
     * @param meshFullPathUri The fully resolved URI to the mesh asset.
     * @param defaultShaderOverride optional setting to override the shader used to render the mesh.
     */
    fun preloadMesh(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        useCache: Boolean = true,
    ) {
        // This future is used only if computeIfAbsent runs its lambda below. When the token is
        // already cached, it is dropped without ever being completed.
        val meshFuture = CompletableFuture<SceneMesh>()

        // "mesh" and "gfx" URIs are never preloaded. Creator meshes need an entity, and gfx loads
        // go through loadGfx with their own token.
        when (meshFullPathUri.scheme) {
            "mesh" -> return
            "gfx" -> return
            else -> {}
        }
        // A hot-reload mapping for the simple URI replaces the full path, so the token and the
        // load both point at the reloaded file.
        val reloadedMeshFullPathUri = resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri)
        val uriLoadToken =
            computeLoadToken(
                reloadedMeshFullPathUri,
                defaultShaderOverride = defaultShaderOverride,
                defaultSceneOverride = defaultSceneOverride,
            )
        // If we are not using the cache or the mesh was reloaded
        // we need to clear the cache.
        if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
            // Dropping the entry forces computeIfAbsent to start a fresh load. The old future's
            // mesh is not destroyed here.
            requestedMeshes_.remove(uriLoadToken)
        }

        // ConcurrentHashMap.computeIfAbsent runs the lambda atomically, at most once per absent
        // key, so concurrent preloads and loads of one token share a single future. The lambda
        // only starts work and returns immediately.
        requestedMeshes_.computeIfAbsent(uriLoadToken) {
            when (reloadedMeshFullPathUri.scheme) {
                "apk" -> {
                    // For apk URIs the whole URI string is passed as the file name.
                    preloadFile(
                        meshSimpleUri,
                        reloadedMeshFullPathUri.toString(),
                        defaultShaderOverride,
                        defaultSceneOverride,
                        meshFuture,
                    )
                }
                "file" -> {
                    preloadFile(
                        meshSimpleUri,
                        reloadedMeshFullPathUri.path,
                        defaultShaderOverride,
                        defaultSceneOverride,
                        meshFuture,
                    )
                }
                "http", "https" -> {
                    // The asset is first fetched to a local file, and the future yields its name.
                    // The mesh future is completed only from within thenAccept, so it stays
                    // pending if the fetch fails.
                    val meshFileFuture = NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")
                    meshFileFuture.thenAccept { meshFileName ->
                        preloadFile(
                            meshSimpleUri,
                            meshFileName,
                            defaultShaderOverride,
                            defaultSceneOverride,
                            meshFuture,
                        )
                    }
                }
                else -> TODO("Scheme not implemented yet")
            }
            // The returned future becomes the cache value, and preloadFile completes it later.
            meshFuture
        }
    }

    /**
     * Loads a mesh asynchronously from a file asset (as specified by the Uri),
     * and attaches the mesh to the provided Entity as a SceneObject.
     * If the Entity
     * already has a loaded mesh it is replaced with the input `mesh`.
     *
     * @param entity The Entity to which the loaded mesh should be attached.
     * @param meshSimpleUri The unresolved simple URI for the mesh.
     * @param meshFullPathUri The fully resolved URI to the mesh asset.
     * @param defaultShaderOverride optional setting to override the shader used to render the mesh.
     * @param useCache Use a cached version of the mesh if it exists.
     */
    fun setMeshForEntity(
        entity: Entity,
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        useCache: Boolean = true,
    ) {
        // Every branch below completes this future or hands it on, so it must be obtained before
        // the scheme dispatch.
        val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
        // Only an already-created previous object is destroyed. A still-pending one just loses its
        // map entry.
        createdRenderObjects_.get(entity)?.let { completedValueOrNull(it)?.destroy() }
        createdRenderObjects_[entity] = sceneObjectFuture

        // Any mesh previously attached by a creator or by setMeshForEntityDirectly is destroyed and
        // forgotten, because the entity is about to get a new one.
        otherMeshes_.remove(entity)?.destroy()

        when (meshFullPathUri.scheme) {
            "mesh" -> {
                // Async creators run on the Default dispatcher and receive the same scene object
                // future, so the call returns before the mesh exists.
                findAsyncMeshCreator(meshFullPathUri)?.let { asyncCreator ->
                    scope.launch(Dispatchers.Default) {
                        loadWithAsyncCreator(
                            asyncCreator,
                            entity,
                            meshFullPathUri,
                            meshSimpleUri,
                            this@MeshManager,
                            sceneObjectFuture,
                        )
                    }
                    // Exits setMeshForEntity, not just the let block. Creator meshes never enter
                    // the token cache.
                    return
                }
                val creator = findMeshCreator(meshFullPathUri)
                if (creator == null) {
                    // Thrown synchronously to the caller. By this point the old scene object is
                    // already destroyed and the new future is already recorded for the entity.
                    throw Exception(
                        "No mesh creator found for $meshFullPathUri. Please call registerMeshCreator before.",
                    )
                }
                // The sync creator runs on the caller's thread, and the entity gets its own mesh
                // instead of a shared cached one.
                val mesh = creator(entity, meshFullPathUri)
                attachMeshToEntity(entity, mesh, sceneObjectFuture)

                // Store the mesh by entity reference
                otherMeshes_[entity] = mesh
                // Skips the token cache path, which applies only to file-backed schemes.
                return
            }
            "gfx" -> {
                // gfx loads are keyed and fetched by the simple URI, not by the resolved full
                // path.
                loadGfx(meshSimpleUri, entity, sceneObjectFuture)
                return
            }
            else -> {}
        }

        // Uses the same token derivation as preloadMesh, so a mesh preloaded with the same URI,
        // shader and scene is reused here without reloading.
        val reloadedMeshFullPathUri = resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri)
        val uriLoadToken =
            computeLoadToken(
                reloadedMeshFullPathUri,
                defaultShaderOverride = defaultShaderOverride,
                defaultSceneOverride = defaultSceneOverride,
            )
        // Bypassing the cache, or a hot reload, discards the cached future so the next line starts
        // a new load.
        if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
            requestedMeshes_.remove(uriLoadToken)
        }

        // The SceneMesh in this future is shared by every entity that requested the same token.
        val sceneMeshFuture =
            requestedMeshes_.computeIfAbsent(uriLoadToken) {
                val meshLoadedFuture = CompletableFuture<SceneMesh>()

                when (reloadedMeshFullPathUri.scheme) {
                    "apk" -> {
                        // apk URIs pass the whole URI string to loadFile.
                        loadFile(meshSimpleUri, reloadedMeshFullPathUri.toString(), entity, meshLoadedFuture)
                    }
                    "pak" -> {
                        // pak URIs are handled like apk URIs, with the whole string passed.
                        loadFile(meshSimpleUri, reloadedMeshFullPathUri.toString(), entity, meshLoadedFuture)
                    }
                    "file" -> {
                        // file URIs pass only their path, which can be null.
                        loadFile(meshSimpleUri, reloadedMeshFullPathUri.path, entity, meshLoadedFuture)
                    }
                    "http", "https" -> {
                        // Here the value produced by the fetch is the local file name used for
                        // loading.
                        val meshFileFuture = NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")
                        meshFileFuture.thenAccept { meshFileName ->
                            loadFile(meshSimpleUri, meshFileName, entity, meshLoadedFuture)
                        }
                    }

                    else -> TODO("Scheme not implemented yet")
                }
                // Only the first requester's entity and simple URI reach loadFile. Later
                // requesters simply wait on this future.
                meshLoadedFuture
            }

        // Handle when loaded
        sceneMeshFuture.thenAccept { mesh ->
            scope.launch(Dispatchers.Main) {
                // thenAccept can fire on whichever thread completed the future, or immediately if
                // it is already done, so attachment is moved to Main explicitly.
                attachLoadedMesh(entity, meshSimpleUri, this@MeshManager, mesh, sceneObjectFuture)
            }
        }
    }

    /**
     * Attaches an existing SceneMesh instance directly to the provided Entity.
     *
     * @param entity The Entity to receive the mesh.
     * @param mesh The SceneMesh instance to attach.
     */
    fun setMeshForEntityDirectly(
        entity: Entity,
        mesh: SceneMesh,
    ) {
        // Follows the same replace-and-record steps as setMeshForEntity, but the mesh skips the
        // cache and is stored in otherMeshes_. That way it is destroyed when replaced, deleted, or
        // when the manager is destroyed.
        val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
        createdRenderObjects_.get(entity)?.let { completedValueOrNull(it)?.destroy() }
        createdRenderObjects_[entity] = sceneObjectFuture

        otherMeshes_.get(entity)?.destroy()
        // The scene object is created from the mesh before the mesh is recorded as this entity's
        // own.
        attachMeshToEntity(entity, mesh, sceneObjectFuture)
        otherMeshes_[entity] = mesh
    }

    /**
     * Loads the mesh for a gfx:// URI on the gfx dispatcher and attaches it to the entity.
     *
     * @param path The URI path pointing to the generated mesh resource.
     * @param entity The Entity to associate the created mesh with.
     */
    private fun loadGfx(
        path: Uri,
        entity: Entity,
        sceneObjectFuture: CompletableFuture<SceneObject>,
    ) {
        // Extract the path from the URI
        val pathString = path.path ?: return
        // The token is the URI followed by a fixed suffix, the same form computeLoadTokenFor
        // returns for gfx URIs, so sweepUnusedMeshes can match it.
        val uriLoadToken = computeGfxLoadToken(path)

        // Only the first request for a token launches a fetch. Later requests attach to the same
        // future.
        val sceneMeshFuture =
            requestedMeshes_.computeIfAbsent(uriLoadToken) {
                val meshLoadedFuture = CompletableFuture<SceneMesh>()
                // gfxDispatcher allows a parallelism of one, so gfx fetches run strictly one after
                // another.
                scope.launch(gfxDispatcher) {
                    // fetchGfxMesh receives the very future that the cache entry holds.
                    fetchGfxMesh(meshLoadedFuture, this@MeshManager, pathString)
                }
                meshLoadedFuture
            }

        // Every waiting entity attaches the shared mesh on the Main dispatcher.
        sceneMeshFuture.thenAccept { mesh ->
            scope.launch(Dispatchers.Main) {
                attachGfxMesh(this@MeshManager, entity, mesh, sceneObjectFuture)
            }
        }
    }

    /**
     * Loads a mesh from a local file asynchronously and associates the mesh with the provided
     * Entity.
     * Ensures proper
     * rendering setup in the SceneObject.
     *
     * @param loadingMeshUri The unresolved simple URI for the mesh.
     * @param filename The file path to the mesh asset as a string.
     * @param entity The Entity to associate the loaded mesh with.
     */
    private fun loadFile(
        loadingMeshUri: Uri,
        filename: String?,
        entity: Entity,
        meshFuture: CompletableFuture<SceneMesh>,
    ) {
        // Runs on Main and hands loadFileMesh the cache's future, together with the entity that
        // triggered the first load.
        scope.launch(Dispatchers.Main) {
            loadFileMesh(filename, entity, loadingMeshUri, this@MeshManager, meshFuture)
        }
    }

    /**
     * Preloads a mesh from a local file asynchronously.
     *
     * @param loadingMeshUri The unresolved simple URI for the mesh.
     * @param filename The file path to the mesh asset as a string.
     * @param defaultShaderOverride optional setting to override the default shader.
     * @param meshFuture The future that is completed with the loaded mesh.
     */
    private fun preloadFile(
        loadingMeshUri: Uri,
        filename: String?,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
        meshFuture: CompletableFuture<SceneMesh>,
    ) {
        // A null name comes from a file URI with no path, or from a fetch that produced null.
        if (filename == null) {
            TODO("handle malformed URL")
        }

        // Loading runs on the Default dispatcher, off the main thread.
        scope.launch(Dispatchers.Default) {
            val mesh =
                SceneMesh.loadLocalFile(
                    filename,
                    defaultShaderOverride,
                    defaultSceneOverride,
                )
            // complete returns false if the future was already completed or cancelled, for example
            // by sweepUnusedMeshes or destroy. The new mesh then has no owner and is destroyed at
            // once.
            if (!meshFuture.complete(mesh)) {
                mesh.destroy()
            }
        }
    }

    /**
     * Attaches the loaded SceneMesh to the specified Entity as a SceneObject.
     * Synchronizes the
     * visibility and input handling states based on entity properties.
     *
     * @param entity The Entity to which the mesh will be attached.
     * @param mesh The SceneMesh object to attach.
     */
    internal fun attachMeshToEntity(
        entity: Entity,
        mesh: SceneMesh,
        sceneObjectFuture: CompletableFuture<SceneObject>,
    ) {
        // Without a data model, the method returns before the scene object future is completed.
        val dataModel = EntityContext.getDataModel() ?: return

        // The Named component supplies the scene object's name, and "unknown" is used when it is
        // absent.
        val named = entity.tryGetComponent<Named>()
        val visible = entity.tryGetComponent<Visible>()

        val sceneObject =
            SceneObject(
                scene,
                mesh,
                named?.name ?: "unknown",
                entity,
            )
        // Visibility is set only when a Visible component exists. Otherwise the SceneObject keeps
        // its own default.
        if (visible != null) {
            sceneObject.setIsVisible(visible.isVisible)
        }
        // Routes input on this scene object to the entity through the data model.
        sceneObject.addInputListener(makeEntityInputListener(dataModel, entity))
        // Completing the future hands the object to everyone waiting on this entity's future, and
        // makes completedValueOrNull return it from then on.
        sceneObjectFuture.complete(sceneObject)
        // The Mesh component is read only to label the timing entry below.
        val meshComponent = entity.tryGetComponent<Mesh>()
        if (meshComponent != null) {
            // Closes the timing entry keyed by the component's mesh URI string.
            PerfLogger.endTiming("Generating Mesh: " + meshComponent.mesh)
        }
    }

    /**
     * Returns null when no object is recorded for the entity or its future is not yet completed
     * normally.
     */
    fun retrieveAssociatedMeshFilesForEntity(entity: Entity): Array<Uri>? {
        val sceneObjectFuture = createdRenderObjects_.get(entity)
        val sceneObject = sceneObjectFuture?.let { completedValueOrNull(it) }
        return sceneObject?.mesh?.associatedFiles
    }

    /**
     * Tracks reloaded meshes by associating the original URI with a new one.
     * Ensures the reloaded mesh is prioritized when loading new meshes for entities.
     *
     * @param toReloadUris The set of URIs of assets changed to trigger a reload of meshes.
     * @param basePath The base path the reloaded files are resolved against.
     */
    fun addReloadedMeshes(
        toReloadUris: Set<Uri>,
        basePath: File,
    ) {
        for (uri in toReloadUris) {
            // A path outside basePath keeps the original uri as key. resolve returns an absolute
            // file unchanged, and places a relative one under basePath.
            val file = File(uri.path)
            val fullPath =
                if (file.startsWith(basePath)) {
                    val relativePathString = file.relativeTo(basePath).path
                    Uri.parse(relativePathString)
                } else {
                    uri
                }
            val reloadedAssetUri = Uri.parse("file://${basePath.resolve(file).path}")
            // A later reload of the same key overwrites the earlier mapping.
            reloadedMeshes_[fullPath] = reloadedAssetUri
            Log.d("MeshManager", "Adding reloaded mesh: $fullPath -> $reloadedAssetUri")
        }
    }

    /**
     * Deletes the mesh associated with an entity.
     * Removes the SceneObject from the scene and frees resources.
     * Cancels any pending resource requests for the entity.
     *
     * @param entity The entity whose mesh should be deleted.
     */
    fun deleteMeshForEntity(entity: Entity) {
        // The entity is removed from the scene object system before its recorded object is
        // destroyed.
        sceneObjectSystem.removeSceneObject(entity)
        createdRenderObjects_.remove(entity)?.let {
            completedValueOrNull(it)?.destroy()
            // cancel(false) does not interrupt work in progress. It makes a later complete on this
            // future return false.
            it.cancel(false)
        }
        // Only the entity's own mesh is freed here. A shared cached mesh stays in requestedMeshes_
        // until sweepUnusedMeshes or destroy.
        otherMeshes_.remove(entity)?.destroy()
    }

    private fun resolveReloadedMeshFullPathUri(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
    ): Uri {
        return reloadedMeshes_[meshSimpleUri]
            ?: reloadedMeshes_[Uri.parse(meshSimpleUri.path?.removePrefix("/") ?: "")]
            ?: meshFullPathUri
    }

    /**
     * Any difference in URI, shader override or scene override yields a separate cache entry and a
     * separate load.
     */
    private fun computeLoadToken(
        reloadedMeshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): String = "$reloadedMeshFullPathUri|$defaultShaderOverride|$defaultSceneOverride"

    /**
     * The path alone defines gfx tokens, so shader and scene overrides never split a gfx cache
     * entry.
     */
    private fun computeGfxLoadToken(path: Uri): String = "$path|1.0f|"

    /**
     * Gives the cache key for a load without starting one. "mesh" URIs return null because creator
     * meshes are never cached by token.
     */
    fun computeLoadTokenFor(
        meshSimpleUri: Uri,
        meshFullPathUri: Uri,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): String? {
        when (meshFullPathUri.scheme) {
            "mesh" -> return null
            "gfx" -> return computeGfxLoadToken(meshSimpleUri)
            else -> {}
        }
        val reloadedMeshFullPathUri = resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri)
        return computeLoadToken(
            reloadedMeshFullPathUri,
            defaultShaderOverride = defaultShaderOverride,
            defaultSceneOverride = defaultSceneOverride,
        )
    }

    fun computeLoadTokenForEntity(entity: Entity): String? {
        val mesh = entity.tryGetComponent<Mesh>() ?: return null
        val rawUri = mesh.mesh
        if (rawUri.scheme == "mesh") {
            return null
        }
        // This root is used only for mesh URIs that have no scheme.
        val assetRoot = Uri.parse("apk:///")
        val fullPathUri = LocalizedAssetResolver.resolve(makeRelativeToBase(assetRoot, rawUri))
        return computeLoadTokenFor(
            rawUri,
            fullPathUri,
            mesh.defaultShaderOverride,
            mesh.defaultSceneOverride,
        )
    }

    private fun makeRelativeToBase(
        baseHref: Uri,
        value: Uri,
    ): Uri =
        if (value.scheme != null) {
            value
        } else {
            Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
        }

    /**
     * Frees the [SceneMesh] of every cached load in [candidateTokens] whose token is not
     * used by any entity's [Mesh] component. Tokens that are not cached are skipped.
     *
     * @return the number of cached loads whose handle was freed
     */
    fun sweepUnusedMeshes(candidateTokens: Set<String>): Int {
        // An empty candidate set skips the full entity query.
        if (candidateTokens.isEmpty()) {
            return 0
        }
        // Collects the tokens of every entity that currently has a Mesh component.
        val liveTokens = hashSetOf<String>()
        for (entity in Query.where { has(Mesh.id) }.eval()) {
            val token = computeLoadTokenForEntity(entity) ?: continue
            liveTokens.add(token)
        }
        var swept = 0
        for (token in candidateTokens) {
            // A token still used by any entity is kept, even if it was listed as a candidate.
            if (token in liveTokens) {
                continue
            }
            // The entry is removed first, so the next request for this token starts a fresh load.
            val sceneMeshFuture = requestedMeshes_.remove(token) ?: continue
            // A loaded mesh is destroyed. A pending future is cancelled, so a loader that finishes
            // later fails to complete it, and preloadFile then destroys its mesh.
            completedValueOrNull(sceneMeshFuture)?.destroy()
            sceneMeshFuture.cancel(false)
            // Pending futures that were cancelled also count as swept.
            swept++
        }
        if (swept > 0) {
            Log.i("MeshManager", "sweepUnusedMeshes: freed $swept cached meshes; ${requestedMeshes_.size} remain")
        }
        // Returns 0 when no candidate was both cached and unused.
        return swept
    }

    /** Returns a snapshot of the cache tokens currently held by `requestedMeshes_`. */
    fun cachedMeshTokens(): Set<String> = requestedMeshes_.keys.toSet()

    /**
     * Puts a future straight into the cache without loading anything.
     */
    internal fun putRequestedMeshFutureForTest(
        token: String,
        future: CompletableFuture<SceneMesh>,
    ) {
        requestedMeshes_[token] = future
    }

    // Returns null when a future is pending, cancelled, or completed exceptionally —
    // all three cases make `.get()` unsafe.
    private fun <T> completedValueOrNull(future: CompletableFuture<T>): T? =
        if (future.isDone && !future.isCancelled && !future.isCompletedExceptionally) {
            // Safe to call here, because the checks above guarantee a normal result.
            future.getNow(null)
        } else {
            null
        }

    /**
     * Releases all resources managed by the MeshManager.
     * Cancels active coroutines, destroys loaded meshes, removes all SceneObjects, and clears
     * mappings and caches.
     * Frees up resources and ensures a clean shutdown of the system.
     */
    fun destroy() {
        // Shutdown order: gauges first, then the cache, the coroutine scope, the scene objects and
        // the creator meshes.
        Log.i("MeshManager", "Destroying MeshManager")
        // Closing the handles first means the gauges stop reading maps that are about to be
        // cleared.
        for (handle in introspectionHandles) {
            handle.close()
        }
        // Destroy all loaded meshes in the cache first.
        requestedMeshes_.forEach { (_, sceneMeshFuture) ->
            completedValueOrNull(sceneMeshFuture)?.destroy()
            // Pending cache loads are cancelled so that late completions are rejected.
            sceneMeshFuture.cancel(false)
        }
        // Clearing after the loop makes later lookups start fresh loads.
        requestedMeshes_.clear()
        // Cancelling the scope stops pending loads and any Main-thread attach coroutines not yet
        // run.
        scope.cancel()

        // Destroy all created SceneObjects.
        createdRenderObjects_.forEach { (entity, sceneObjectFuture) ->
            sceneObjectSystem.removeSceneObject(entity)
            // Only completed scene objects are destroyed. Pending futures are cancelled on the
            // next line.
            completedValueOrNull(sceneObjectFuture)?.destroy()
            sceneObjectFuture.cancel(false)
        }
        // Clearing the map also sets the scene_objects gauge source to zero.
        createdRenderObjects_.clear()

        // Clean up any meshes created by external creators.
        otherMeshes_.forEach { (_, mesh) ->
            mesh.destroy()
        }
        // Creator meshes are owned per entity, so each is destroyed exactly once here.
        otherMeshes_.clear()

        // Called on the shared NetworkedAssetLoader object, not on a member of this instance.
        NetworkedAssetLoader.destroy()
    }
}
