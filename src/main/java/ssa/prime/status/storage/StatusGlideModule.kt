package ssa.prime.status.storage

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide's processor generates GlideApp and GlideRequests in this package from this module.
 */
@GlideModule
class StatusGlideModule : AppGlideModule()
