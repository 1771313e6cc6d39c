package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneAudioAsset

/**
 * Audio System for Meta Spatial SDK
 *
 * This system manages the playback of audio assets attached to entities.
 * It handles:
 * - Playing and stopping sounds
 * - Adjusting sound volume and pitch
 * - Managing sound playback state
 * - Cleaning up sound resources when entities are destroyed
 *
 * The system tracks active sounds per entity and ensures proper
 * cleanup when audio components are removed or systems are destroyed.
 */
class AudioSystem : SystemBase() {
  /**
   * Keyed by entity id string. An entry in audioInfo_ means a sound was started on that entity's
   * channel. audioVolume_ and audioPitch_ are added and removed together with it.
   */
  private val audioInfo_ = HashMap<String, Uri>()
  private val audioVolume_ = HashMap<String, Float>()
  private val audioPitch_ = HashMap<String, Float>()

  /**
   * For example, id "42" gives "audio_ent_42". destroy() rebuilds channels from the map keys, so
   * this must stay the only format.
   */
  private fun channelForId(id: String): String {
    return "audio_ent_${id}"
  }

  private fun channelForEntity(entity: Entity): String {
    return channelForId(entity.id.toString())
  }

  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    if (value.scheme !== null) {
      return value
    } else {
      return Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
    }
  }

  override fun execute() {
    Query.where { changed(Audio.id) }.eval().forEach { entity ->
      val audio = entity.getComponent<Audio>()
      val id = entity.id.toString()
      // Removing the entry means a later PLAYING reloads the asset and starts it from the
      // beginning.
      if (audio.playbackState == AudioPlaybackState.PAUSED) {
        // Always pause
        if (audioInfo_.remove(id) != null) {
          audioVolume_.remove(id)
          audioPitch_.remove(id)
          scene.stopSound(channelForEntity(entity))
        }
      } else {

        val transform = entity.tryGetComponent<Transform>()
        // Without a Transform nothing is tracked. The entity is only tried again when its Audio
        // changes again.
        if (transform != null) {
          // check that the asset has changed
          val audioAsset = audio.audio
          Log.i("Audio", "Playing sound $audioAsset")

          // With the same asset, only volume and pitch are pushed. A change to looping takes
          // effect only when the asset changes.
          if (audioInfo_.containsKey(id) && audioInfo_[id] == audioAsset) {
            // check if volume has changed
            if (audioVolume_[id] != audio.volume) {
              audioVolume_[id] = audio.volume
              scene.setSoundVolume(channelForEntity(entity), audio.volume)
            }
            // check if pitch has changed
            if (audioPitch_[id] != audio.pitch) {
              audioPitch_[id] = audio.pitch
              scene.setSoundPitch(channelForEntity(entity), audio.pitch)
            }
          } else {
            // update asset
            // stop old sound if its there
            if (audioInfo_.containsKey(id)) {
              // The new sound uses the same channel name, so the old one is stopped first.
              scene.stopSound(channelForEntity(entity))
            }
            audioInfo_[id] = audioAsset
            audioVolume_[id] = audio.volume
            audioPitch_[id] = audio.pitch
            val asset = LocalizedAssetResolver.resolve(audioAsset)
            val soundAsset = SceneAudioAsset.loadLocalFile(asset.toString())
            scene.playSound(soundAsset, entity, audio.volume, channelForEntity(entity), audio.looping)
            // playSound takes no pitch, so any non-default pitch is applied after the sound
            // starts.
            if (audio.pitch != 1f) {
              scene.setSoundPitch(channelForEntity(entity), audio.pitch)
            }
          }
        }
      }
    }
  }

  override fun delete(entity: Entity) {
    val id = entity.id.toString()

    // Only stops a channel that this system started.
    if (audioInfo_.remove(id) != null) {
      audioVolume_.remove(id)
      audioPitch_.remove(id)
      scene.stopSound(channelForEntity(entity))
    }
  }

  override fun destroy() {
    // Stops every tracked channel before clearing the maps.
    for ((key, _) in audioInfo_) {
      scene.stopSound(channelForId(key))
    }
    audioInfo_.clear()
    audioVolume_.clear()
    audioPitch_.clear()
    super.destroy()
  }
}
