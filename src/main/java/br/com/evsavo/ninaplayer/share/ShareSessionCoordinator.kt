/*
 * Runs one peer-to-peer music-sharing session: a host publishes an invite through a rendezvous
 * service and waits for a guest, or a guest joins from an invite URI, and both sides derive
 * session keys and relay encrypted WebRTC signals through the rendezvous until a data channel
 * opens. Over that channel each side sends a HELLO with its confirmation code and then its
 * catalog. Track requests make the sender offer files, and the receiver stages each offer and
 * requests it from an offset. Binary chunks go into a partial file, which is checked against its
 * SHA-256, published and added to the library. Signaling runs on one single-thread executor and
 * file work on another, and the caller gets state, progress and errors as JSON strings through
 * emit.
 */
package br.com.evsavo.ninaplayer.share

import android.content.Context
import android.net.Uri
import android.os.StatFs

import br.com.evsavo.ninaplayer.catalog.CatalogManager
import br.com.evsavo.ninaplayer.core.diagnostics.FailureObservation
import br.com.evsavo.ninaplayer.core.diagnostics.IncidentComponent
import br.com.evsavo.ninaplayer.core.library.AssetSourceKind
import br.com.evsavo.ninaplayer.core.library.CanonicalTrackIdentity
import br.com.evsavo.ninaplayer.core.library.PlaylistMutation
import br.com.evsavo.ninaplayer.core.library.ScannedTrackCandidate
import br.com.evsavo.ninaplayer.core.library.Track
import br.com.evsavo.ninaplayer.core.library.TrackAsset
import br.com.evsavo.ninaplayer.core.share.ShareAssetManifest
import br.com.evsavo.ninaplayer.core.share.ShareBinaryFrameCodec
import br.com.evsavo.ninaplayer.core.share.ShareCatalogBuilder
import br.com.evsavo.ninaplayer.core.share.ShareCatalogManifest
import br.com.evsavo.ninaplayer.core.share.ShareCrypto
import br.com.evsavo.ninaplayer.core.share.ShareEndpointSecurity
import br.com.evsavo.ninaplayer.core.share.ShareEphemeralIdentity
import br.com.evsavo.ninaplayer.core.share.ShareFileChunk
import br.com.evsavo.ninaplayer.core.share.ShareInvite
import br.com.evsavo.ninaplayer.core.share.ShareInviteFactory
import br.com.evsavo.ninaplayer.core.share.ShareProtocol
import br.com.evsavo.ninaplayer.core.share.ShareReconciler
import br.com.evsavo.ninaplayer.core.share.ShareRole
import br.com.evsavo.ninaplayer.core.share.ShareSessionKeys
import br.com.evsavo.ninaplayer.core.share.ShareSessionState
import br.com.evsavo.ninaplayer.core.share.ShareTrackManifest
import br.com.evsavo.ninaplayer.core.share.ShareTransferDescriptor
import br.com.evsavo.ninaplayer.core.share.ShareTransferDirection
import br.com.evsavo.ninaplayer.core.share.ShareTransferId
import br.com.evsavo.ninaplayer.core.share.ShareTransferJob
import br.com.evsavo.ninaplayer.core.share.ShareTransferState
import br.com.evsavo.ninaplayer.core.share.ShareTransport
import br.com.evsavo.ninaplayer.diagnostics.DiagnosticReporter
import br.com.evsavo.ninaplayer.library.LibraryChangeSignal
import br.com.evsavo.ninaplayer.library.LibraryIds
import br.com.evsavo.ninaplayer.library.SqliteMusicRepository

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * Serves as the WebRTC peer's listener, so channel, message and connection callbacks arrive
 * through the overrides below. sessionId is never cleared, so each instance serves at most one
 * session.
 */
class ShareSessionCoordinator(context: Context, private val emit: (String) -> Unit) : AutoCloseable, WebRtcSharePeerListener {
    private val app = context.applicationContext
    private val runtimeProfile = ShareRuntimeProfile.resolve(app)
    private val music = SqliteMusicRepository(app)
    private val persistence = SqliteShareRepository(app); private val diagnostics = DiagnosticReporter(app)
    /**
     * Runs waitForGuest and then pollSignals, which loop on this thread for the whole session.
     */
    private val signalExecutor = Executors.newSingleThreadExecutor { Thread(it, "ninaplayer-share-signal") }
    /**
     * Offer preparation, file sending and verification share this one thread and run strictly in
     * queue order, so a long send delays later offers and verifications.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { Thread(it, "ninaplayer-share-io") }
    private val closed = AtomicBoolean(false)
    /**
     * The outgoing counter starts at 0 and doubles as the encryption sequence for each signal.
     * rxSignalSeq holds the highest sequence received, starts at -1 and is only touched on the
     * signal thread.
     */
    private val txSignalSeq = AtomicLong(0); private var rxSignalSeq = -1L
    /**
     * Makes sure HELLO and CATALOG go out once, even if the channel-open callback fires more than
     * once.
     */
    private val channelInitialized = AtomicBoolean(false)
    @Volatile private var invite: ShareInvite? = null
    @Volatile private var role: ShareRole? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var remoteAlias: String? = null
    @Volatile private var localAlias: String? = null
    @Volatile private var keys: ShareSessionKeys? = null
    @Volatile private var rendezvous: ShareRendezvousClient? = null
    @Volatile private var peer: WebRtcSharePeer? = null
    @Volatile private var remoteCatalog: ShareCatalogManifest? = null
    /**
     * Both maps are guarded by synchronizing on the map itself. outgoing maps transfer ids to what
     * this side offered, and incoming maps them to remote metadata needed at publish time. Entries
     * are only added, never removed.
     */
    private val outgoing = LinkedHashMap<String, OutgoingOffer>()
    private val incoming = LinkedHashMap<String, ShareTrackManifest>()
    init { persistence.recoverInterruptedReceives() }

    /**
     * Preconditions are a configured runtime profile and no active session. The host's key pair
     * stays inside the created identity until a guest joins, so keys stay null until then.
     */
    fun host(alias: String?) {
        check(runtimeProfile.configured) { "Rendezvous endpoint is not configured in tooling/share-profile.json" }
        require(sessionId == null) { "Share session already active" }
        // The alias is cut to at most 80 characters, and null stays null.
        localAlias = alias?.take(80)
        val created = ShareInviteFactory.create(
            runtimeProfile.rendezvousBaseUrl,
            System.currentTimeMillis() / 1000L,
            runtimeProfile.inviteTtlSeconds,
            ShareEndpointSecurity.HTTPS_ONLY
        )
        val currentInvite = created.invite
        val client = ShareRendezvousClient(currentInvite)
        // The host is registered before any field is set, so if registration throws, sessionId
        // stays null and host or join can be tried again.
        client.registerHost(localAlias)
        sessionId = currentInvite.sessionId; role = ShareRole.HOST; invite = currentInvite; rendezvous = client
        // The invite expiry is kept in seconds and stored in milliseconds, which is why it is
        // multiplied by 1000.
        persistence.upsertSession(PersistedShareSession(currentInvite.sessionId, ShareRole.HOST, ShareSessionState.INVITING, null, null, currentInvite.expiresAtEpochSeconds * 1000L, System.currentTimeMillis(), System.currentTimeMillis(), null))
        emitEvent("INVITE", JSONObject().put("uri", ShareProtocol.encodeInvite(currentInvite)).put("expiresAt", currentInvite.expiresAtEpochSeconds))
        signalExecutor.execute { waitForGuest(created.identity) }
    }

    /**
     * The invite must not be expired and must use an HTTPS endpoint. The guest creates its own
     * ephemeral identity, and since the host's public key is in the invite, it derives the session
     * keys at once.
     */
    fun join(inviteUri: String, alias: String?) {
        require(sessionId == null) { "Share session already active" }
        val parsed = ShareProtocol.decodeInvite(inviteUri, System.currentTimeMillis()/1000L, ShareEndpointSecurity.HTTPS_ONLY)
        val identity = ShareCrypto.generateIdentity(); localAlias = alias?.take(80)
        val client = ShareRendezvousClient(parsed)
        // A missing or blank hostAlias in the join reply becomes null.
        remoteAlias = client.join(identity.publicKeyBase64Url, localAlias).optString("hostAlias").ifBlank { null }
        val hostPublic = ShareCrypto.parsePublicKey(parsed.hostEphemeralPublicKey)
        val sessionKeys = ShareCrypto.deriveSessionKeys(identity.keyPair.private, identity.keyPair.public, hostPublic, parsed.sessionId, ShareRole.GUEST)
        sessionId = parsed.sessionId; role = ShareRole.GUEST; invite = parsed; rendezvous = client; keys = sessionKeys
        persistence.upsertSession(PersistedShareSession(parsed.sessionId, ShareRole.GUEST, ShareSessionState.HANDSHAKING, remoteAlias, null, parsed.expiresAtEpochSeconds * 1000L, System.currentTimeMillis(), System.currentTimeMillis(), null))
        // The guest's peer gets false and starts no offer here; it waits for the host's offer to
        // arrive through pollSignals.
        peer = WebRtcSharePeer(app, false, runtimeProfile.iceServers, this); emitState("HANDSHAKING")
        signalExecutor.execute { pollSignals() }
    }

    fun requestTracks(remoteTrackIds: List<String>) {
        // This throws until a CATALOG message has been handled.
        val catalog = remoteCatalog ?: throw IllegalArgumentException("Remote catalog is not available")
        // Ids missing from the remote catalog are dropped. If none remain, no request is sent. The
        // rest go 500 to a request, as many as the sender takes from one.
        val known = catalog.tracks.map { it.remoteTrackId }.toHashSet(); val ids = remoteTrackIds.distinct().filter { it in known }
        if (ids.isEmpty()) return
        ids.chunked(500).forEach { sendControl(ShareJsonCodec.trackRequest(it)) }
    }

    /**
     * The remote playlist is reconciled against the local snapshot and its import is staged.
     * Tracks that need a transfer are then requested. For example, with 10 entries of which 7 are
     * local, the event reports alreadyLocal 7 and missing 3, and the 3 remote ids are requested.
     */
    fun requestPlaylist(remotePlaylistId: String) {
        val catalog = remoteCatalog ?: throw IllegalArgumentException("Remote catalog is not available")
        val playlist = catalog.playlists.firstOrNull { it.remotePlaylistId == remotePlaylistId } ?: throw IllegalArgumentException("Unknown remote playlist")
        val snapshot = music.snapshot()
        val resolution = ShareReconciler.reconcilePlaylist(snapshot, playlist, catalog)
        // This throws if called before host or join has set a session.
        persistence.stagePlaylistImport(requireNotNull(sessionId), playlist, catalog, snapshot)
        emitEvent("PLAYLIST_RECONCILED", JSONObject().put("remotePlaylistId", playlist.remotePlaylistId).put("name", playlist.name).put("alreadyLocal", resolution.alreadyLocalCount).put("missing", resolution.missingCount))
        val missing = resolution.resolutions.filter { it.needsTransfer }.map { it.remoteTrack.remoteTrackId }
        // When nothing is missing, the staged import can be finalized at once, with no file
        // traffic.
        if (missing.isEmpty()) finalizeReadyPlaylistImports() else requestTracks(missing)
    }

    /**
     * Returns null until the peer's catalog has arrived.
     */
    fun remoteCatalogJson(): String? = remoteCatalog?.let(ShareJsonCodec::encodeCatalog)

    /**
     * Polls the rendezvous every 350 ms until a guest joins, the invite expires or the coordinator
     * closes. On a join it derives host keys, creates the initiating peer and continues into
     * pollSignals on this same thread.
     */
    private fun waitForGuest(identity: ShareEphemeralIdentity) {
        val currentInvite = invite ?: return
        try {
            while (!closed.get() && System.currentTimeMillis()/1000L < currentInvite.expiresAtEpochSeconds) {
                val join = rendezvous?.pollJoin()
                if (join != null) {
                    remoteAlias = join.alias
                    val guestPublic = ShareCrypto.parsePublicKey(join.guestPublicKey)
                    keys = ShareCrypto.deriveSessionKeys(identity.keyPair.private, identity.keyPair.public, guestPublic, currentInvite.sessionId, ShareRole.HOST)
                    persistence.updateSessionState(currentInvite.sessionId, ShareSessionState.HANDSHAKING)
                    peer = WebRtcSharePeer(app, true, runtimeProfile.iceServers, this).also { it.startHostOffer() }
                    emitState("HANDSHAKING")
                    // The return leaves the wait loop so the thread stays in signal polling for
                    // the rest of the session.
                    pollSignals(); return
                }
                // shutdownNow from close interrupts this sleep. The resulting exception is caught
                // below, and the closed check keeps it from being reported as a failure.
                Thread.sleep(350)
            }
            if (!closed.get()) fail("invite", "Convite expirou antes da conexão")
        } catch (t: Throwable) { if (!closed.get()) fail("rendezvous", t.message ?: "rendezvous failure") }
    }

    /**
     * Every 250 ms while keys exist, fetches signals for this side's role, decrypts each with the
     * receive key and its own sequence, and hands the JSON to the peer. The loop ends at close or
     * invite expiry.
     */
    private fun pollSignals() {
        val currentInvite = invite ?: return
        val receiver = if (role == ShareRole.HOST) "host" else "guest"
        try {
            while (!closed.get() && System.currentTimeMillis()/1000L < currentInvite.expiresAtEpochSeconds) {
                val sessionKeys = keys
                if (sessionKeys != null) {
                    // rxSignalSeq is passed as the cursor for the next poll. Any decode or decrypt
                    // error ends the loop and fails the session under "signaling".
                    rendezvous?.pollSignals(receiver, rxSignalSeq)?.forEach { signal ->
                        val encrypted = Base64.getUrlDecoder().decode(signal.payloadBase64Url)
                        val plain = ShareCrypto.decryptControl(sessionKeys.receiveKey, signal.sequence, encrypted)
                        peer?.acceptSignal(JSONObject(String(plain, Charsets.UTF_8))); rxSignalSeq = maxOf(rxSignalSeq, signal.sequence)
                    }
                }
                Thread.sleep(250)
            }
        } catch (t: Throwable) { if (!closed.get()) fail("signaling", t.message ?: "signaling failure") }
    }

    /**
     * Signals produced before keys exist are dropped. Each signal takes the next counter value (0,
     * 1, 2, …), which is both the sender's sequence and the value the receiver uses to decrypt.
     */
    override fun onLocalSignal(signal: JSONObject) {
        if (invite == null) return; val sessionKeys = keys ?: return
        val sequence = txSignalSeq.getAndIncrement(); val encrypted = ShareCrypto.encryptControl(sessionKeys.transmitKey, sequence, signal.toString().toByteArray(Charsets.UTF_8))
        val sender = if (role == ShareRole.HOST) "host" else "guest"; val receiver = if (sender == "host") "guest" else "host"
        // The payload is unpadded base64url; the receiver's URL decoder accepts it without
        // padding.
        runCatching { rendezvous?.sendSignal(sender, receiver, sequence, Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted)) }.onFailure { fail("signal-send", it.message ?: "signal send failure") }
    }

    /**
     * On the first open only, the session is marked CONNECTED, HELLO is sent with the confirmation
     * code and the local catalog follows. If keys are missing, nothing is sent.
     */
    override fun onChannelOpen() {
        if (!channelInitialized.compareAndSet(false, true)) return
        val currentSession = sessionId ?: return
        // The transport stays WEBRTC_UNKNOWN here until onTransportSelected records the real one.
        persistence.updateSessionState(currentSession, ShareSessionState.CONNECTED, ShareTransport.WEBRTC_UNKNOWN); emitState("CONNECTED")
        val confirmation = keys?.confirmationCode ?: return
        sendControl(ShareJsonCodec.control("HELLO", JSONObject().put("alias", localAlias).put("confirmation", confirmation)))
        val snapshot = music.snapshot(); sendControl(ShareJsonCodec.control("CATALOG", JSONObject(ShareJsonCodec.encodeCatalog(ShareCatalogBuilder.build(snapshot)))))
    }

    /**
     * Every control message is a JSON envelope with a type and a body. FILE_SKIP needs no action,
     * and unknown types are answered with an error control. Any parse or handler exception fails
     * the session under "control" but does not close it.
     */
    override fun onTextMessage(text: String) {
        try {
            val envelope = JSONObject(text); val type = envelope.getString("type")
            when (type) {
                "HELLO" -> handleHello(envelope.getJSONObject("body")); "CATALOG" -> handleCatalog(envelope.getJSONObject("body")); "REQUEST_TRACKS" -> handleTrackRequest(envelope.getJSONObject("body"))
                "FILE_OFFER" -> handleFileOffer(envelope.getJSONObject("body")); "FILE_REQUEST" -> handleFileRequest(envelope.getJSONObject("body")); "FILE_COMPLETE" -> handleFileComplete(envelope.getJSONObject("body"))
                "FILE_SKIP" -> Unit; "ERROR" -> emitEvent("REMOTE_ERROR", envelope.getJSONObject("body"))
                else -> sendControl(ShareJsonCodec.error("unknown-control", "Mensagem de compartilhamento desconhecida"))
            }
        } catch (t: Throwable) { fail("control", t.message ?: "invalid share control") }
    }

    /**
     * Chunks must arrive in order with no gaps or repeats, because each offset must equal the
     * persisted progress. For example, a job at 65536 accepts only a chunk at 65536; a 32768-byte
     * payload moves progress to 98304. The file is opened and closed for each chunk.
     */
    override fun onBinaryMessage(bytes: ByteArray) {
        try {
            val chunk = ShareBinaryFrameCodec.decode(bytes)
            val job = persistence.findTransfer(chunk.transferId) ?: throw IllegalArgumentException("Unknown incoming transfer")
            // Only receive jobs still REQUESTED or TRANSFERRING accept data; chunks for a finished
            // or failed job are rejected.
            require(job.direction == ShareTransferDirection.RECEIVE && (job.state == ShareTransferState.TRANSFERRING || job.state == ShareTransferState.REQUESTED))
            require(chunk.offset == job.transferredBytes) { "Unexpected file offset; expected ${job.transferredBytes}, got ${chunk.offset}" }
            RandomAccessFile(requireNotNull(job.stagingPath), "rw").use { file -> file.seek(chunk.offset); file.write(chunk.payload) }
            // Progress is persisted before the event is emitted. A chunk that would pass
            // totalBytes fails the session, although its bytes are already written.
            val next = chunk.offset + chunk.payload.size; require(next <= job.totalBytes); persistence.updateProgress(job.id, next)
            emitEvent("TRANSFER_PROGRESS", JSONObject().put("id", job.id.value).put("bytes", next).put("total", job.totalBytes).put("direction", "RECEIVE"))
        } catch (t: Throwable) { fail("file-chunk", t.message ?: "file chunk failure") }
    }

    override fun onTransportSelected(transport: ShareTransport) {
        val id = sessionId ?: return
        persistence.updateSessionState(id, ShareSessionState.CONNECTED, transport)
        emitEvent("TRANSPORT", JSONObject().put("kind", transport.name))
    }
    /**
     * Only CONNECTED, FAILED and CLOSED matter. CLOSED is emitted only if the close was not
     * started locally, since close already marks the session.
     */
    override fun onConnectionState(state: PeerConnection.PeerConnectionState) { when (state) {
        PeerConnection.PeerConnectionState.CONNECTED -> { diagnostics.reportSuccess(IncidentComponent.SHARE); emitState("CONNECTED") }
        PeerConnection.PeerConnectionState.FAILED -> fail("webrtc", "Conexão direta/relay falhou")
        PeerConnection.PeerConnectionState.CLOSED -> if (!closed.get()) emitState("CLOSED")
        else -> Unit
    } }
    override fun onFailure(stage: String, detail: String) = fail(stage, detail)

    /**
     * The peer's code is compared with the one from local keys. A missing field reads as an empty
     * string, so it never matches, and a mismatch fails and then closes the session.
     */
    private fun handleHello(body: JSONObject) {
        val remote = body.optString("confirmation")
        if (remote != keys?.confirmationCode) { fail("handshake", "A sessão não corresponde ao QR lido"); close(); return }
        remoteAlias = body.optString("alias").ifBlank { null }
        emitEvent("PEER", JSONObject().put("alias", remoteAlias ?: "outro NinaPlayer"))
    }

    /**
     * Storing the catalog enables requestTracks and requestPlaylist. For example, 120 remote
     * tracks with 45 missing report alreadyLocal 75.
     */
    private fun handleCatalog(body: JSONObject) {
        val catalog = ShareJsonCodec.decodeCatalog(body.toString()); remoteCatalog = catalog; val local = music.snapshot()
        val missing = ShareReconciler.missingTracks(local, catalog.tracks).size
        emitEvent("REMOTE_CATALOG", JSONObject().put("catalog", JSONObject(ShareJsonCodec.encodeCatalog(catalog))).put("trackCount", catalog.tracks.size).put("playlistCount", catalog.playlists.size).put("alreadyLocal", catalog.tracks.size - missing).put("missing", missing))
    }

    private fun handleTrackRequest(body: JSONObject) {
        // Requests are de-duplicated and capped at 500 ids, the same batch size requestTracks
        // uses. Any ids past 500 are dropped.
        val array = body.getJSONArray("ids"); val ids = List(array.length()) { array.getString(it) }.distinct().take(500)
        ioExecutor.execute { ids.forEach { prepareAndOfferTrack(it) } }
    }

    /**
     * Ids not in the library, or tracks with no asset, are skipped silently. The asset chosen is
     * the first with both hash and size, or else the first asset, whose file is then read fully to
     * compute both.
     */
    private fun prepareAndOfferTrack(trackIdValue: String) {
        val snapshot = music.snapshot(); val track = snapshot.tracks.firstOrNull { it.id.value == trackIdValue } ?: return
        val asset = snapshot.assetsFor(track.id).let { assets -> assets.firstOrNull { it.sha256 != null && it.sizeBytes != null } ?: assets.firstOrNull() } ?: return
        val knownSha = asset.sha256; val knownSize = asset.sizeBytes
        val uri = Uri.parse(asset.uri); val (hash, size) = if (knownSha != null && knownSize != null) knownSha to knownSize else hashAndSize(uri)
        // Each offer gets a fresh UUID, so a repeated request creates a separate offer. A missing
        // name falls back to "artist - title.mp3" and a missing type to audio/mpeg.
        val transferId = UUID.randomUUID().toString(); val displayName = asset.displayName ?: "${track.artist} - ${track.title}.mp3"; val mime = asset.mimeType ?: "audio/mpeg"
        val shareTrack = ShareTrackManifest(track.id.value, track.identity.stableKey, track.artist, track.title, track.album, track.durationSeconds, ShareAssetManifest(mime, displayName, hash, size))
        val descriptor = ShareTransferDescriptor(transferId, track.id.value, track.identity.stableKey, displayName, mime, hash, size)
        // The offer is stored before it is sent, so a quick FILE_REQUEST can already find it.
        synchronized(outgoing) { outgoing[transferId] = OutgoingOffer(shareTrack, uri, descriptor) }
        sendControl(ShareJsonCodec.fileOffer(shareTrack, descriptor))
    }

    /**
     * If the track already exists locally, the coordinator answers FILE_SKIP and links the remote
     * id to the local track for pending playlist imports. Otherwise it prepares a staged receive,
     * resuming an unfinished one with the same hash when possible.
     */
    private fun handleFileOffer(body: JSONObject) {
        val remoteTrack = ShareJsonCodec.track(body.getJSONObject("track")); val descriptor = ShareTransferDescriptor(body.getString("transferId"), remoteTrack.remoteTrackId, remoteTrack.identityKey, body.getString("displayName"), body.getString("mimeType"), body.getString("sha256"), body.getLong("totalBytes"), body.optLong("resumeOffset", 0L))
        val local = ShareReconciler.reconcileTrack(music.snapshot(), remoteTrack)
        if (!local.needsTransfer) { sendControl(ShareJsonCodec.control("FILE_SKIP", JSONObject().put("transferId", descriptor.transferId).put("reason", "already-local"))); local.localTrackId?.let { persistence.resolveImportedRemoteTrack(requireNotNull(sessionId), remoteTrack.remoteTrackId, it); finalizeReadyPlaylistImports() }; return }
        val resumable = persistence.findResumableReceive(descriptor.sha256)
        val staging = File(app.filesDir, "share-staging").apply { mkdirs() }
        // A previous partial file is reused only if it still matches the recorded progress.
        val reusable = resumable?.stagingPath?.let(::File)?.takeIf { it.isFile && it.length() == resumable.transferredBytes }
        // The partial file is named after the peer-supplied hash. The canonical-path check rejects
        // any value that would place it outside share-staging.
        val partialFile = reusable ?: File(staging, "${descriptor.sha256}.partial").also {
            require(it.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { "Invalid shared file name" }
            if (!it.exists()) it.createNewFile()
        }
        // Resuming starts at the partial file's length, capped at the total. For example, 1 MiB
        // staged of 4 MiB gives offset 1 MiB and 3 MiB still needed.
        val effectiveOffset = partialFile.length().coerceAtMost(descriptor.totalBytes)
        val requiredFree = descriptor.totalBytes - effectiveOffset; val available = StatFs(staging.absolutePath).availableBytes
        // After the 128 MiB reserve, the space left must cover the remaining bytes. For example,
        // 200 MiB free leaves 72 MiB, enough for 3 MiB but not for 80 MiB.
        require(available - SHARE_STORAGE_RESERVE_BYTES >= requiredFree) { "Espaço insuficiente para receber esta música" }
        // An older job for the same hash is cancelled, so only the new transfer id owns the
        // partial file.
        if (resumable != null && resumable.id.value != descriptor.transferId) {
            persistence.finishTransfer(resumable.id, ShareTransferState.CANCELLED, null, null, "resumed by ${descriptor.transferId}")
        }
        val now = System.currentTimeMillis()
        // The job is stored as REQUESTED with the resume offset as its progress, which is the
        // offset onBinaryMessage expects for the first chunk.
        persistence.upsertTransfer(ShareTransferJob(ShareTransferId(descriptor.transferId), requireNotNull(sessionId), ShareTransferDirection.RECEIVE, remoteTrack.remoteTrackId, remoteTrack.identityKey, descriptor.displayName, descriptor.mimeType, descriptor.sha256, descriptor.totalBytes, effectiveOffset, partialFile.absolutePath, state = ShareTransferState.REQUESTED, createdAtMillis = now, updatedAtMillis = now))
        synchronized(incoming) { incoming[descriptor.transferId] = remoteTrack }
        sendControl(ShareJsonCodec.fileRequest(descriptor.transferId, effectiveOffset))
    }

    private fun handleFileRequest(body: JSONObject) {
        // A request for an unknown transfer id is ignored.
        val transferId = body.getString("transferId"); val offset = body.getLong("offset"); val offer = synchronized(outgoing) { outgoing[transferId] } ?: return
        ioExecutor.execute { sendFile(offer, offset) }
    }

    /**
     * Streams the asset from the requested offset in chunks of up to 32 KiB, never past
     * totalBytes. For example, 100000 bytes from 0 go as 32768, 32768, 32768 and 1696. A failure
     * is reported to the peer as an error control, not as a local session failure.
     */
    private fun sendFile(offer: OutgoingOffer, offset: Long) {
        try {
            require(offset in 0..offer.descriptor.totalBytes)
            openAsset(offer.uri).use { input ->
                skipFully(input, offset); var cursor = offset; val buffer = ByteArray(DEFAULT_CHUNK_BYTES)
                while (!closed.get() && cursor < offer.descriptor.totalBytes) {
                    // Wait until the data channel has drained below the backpressure threshold.
                    while ((peer?.bufferedAmount() ?: Long.MAX_VALUE) > BACKPRESSURE_BYTES && !closed.get()) Thread.sleep(20)
                    val requested = minOf(buffer.size.toLong(), offer.descriptor.totalBytes - cursor).toInt()
                    // read may return fewer bytes than asked; cursor moves by what was actually
                    // read. End of stream before totalBytes stops the send.
                    val read = input.read(buffer, 0, requested); check(read >= 0) { "Source asset ended early" }
                    val payload = buffer.copyOf(read)
                    // Each frame is retried every 20 ms until the peer accepts it, and the send
                    // stops if the coordinator closes.
                    while (peer?.sendBinary(ShareBinaryFrameCodec.encode(ShareFileChunk(ShareTransferId(offer.descriptor.transferId), cursor, payload))) != true) {
                        if (closed.get()) return; Thread.sleep(20)
                    }
                    cursor += read
                    emitEvent("TRANSFER_PROGRESS", JSONObject().put("id", offer.descriptor.transferId).put("bytes", cursor).put("total", offer.descriptor.totalBytes).put("direction", "SEND"))
                }
                // FILE_COMPLETE is sent only when the loop ran to the total, not after a close.
                if (!closed.get()) sendControl(ShareJsonCodec.fileComplete(offer.descriptor.transferId))
            }
        } catch (t: Throwable) { sendControl(ShareJsonCodec.error("send-file", t.message ?: "send file failure")) }
    }

    private fun handleFileComplete(body: JSONObject) {
        // Verification is queued on the file thread, after any work already waiting there.
        val transferId = ShareTransferId(body.getString("transferId")); ioExecutor.execute { verifyAndPublish(transferId) }
    }

    /**
     * The file is marked VERIFYING, its length and SHA-256 are checked (case-insensitively), then
     * it is marked PUBLISHING and published. The track is upserted into the library from the
     * peer's metadata, and the job ends READY. Any failure marks the job FAILED and fails the
     * session.
     */
    private fun verifyAndPublish(transferId: ShareTransferId) {
        val job = requireNotNull(persistence.findTransfer(transferId))
        val staging = File(requireNotNull(job.stagingPath))
        try {
            persistence.updateProgress(transferId, staging.length(), ShareTransferState.VERIFYING)
            require(staging.length() == job.totalBytes) { "Incomplete shared file" }
            require(sha256(staging).equals(job.sha256, ignoreCase = true)) { "Shared file SHA-256 mismatch" }
            persistence.updateProgress(transferId, job.totalBytes, ShareTransferState.PUBLISHING)
            val published = SharedAssetPublisher(app).publish(staging, job.displayName, job.mimeType, transferId.value.take(8))
            val remote = synchronized(incoming) { incoming[transferId.value] } ?: error("Missing remote track metadata")
            // Track and identity ids come from the stable key built from artist, title and
            // duration, so the same song received twice maps to the same track id.
            val identity = CanonicalTrackIdentity.fromMetadata(remote.artist, remote.title, remote.durationSeconds)
            val track = Track(LibraryIds.track(identity.stableKey), identity, remote.artist, remote.title, remote.album, remote.durationSeconds)
            val asset = TrackAsset(LibraryIds.asset(published.uri.toString()), LibraryIds.track(identity.stableKey), published.uri.toString(), published.displayName, published.relativePath, job.mimeType, published.sizeBytes, System.currentTimeMillis()/1000L, job.sha256, source = AssetSourceKind.SHARED_PEER)
            val result = music.upsertScannedTrack(ScannedTrackCandidate(track, asset))
            persistence.finishTransfer(transferId, ShareTransferState.READY, published.uri.toString(), result.track.id)
            // Linking the remote id to the local track lets any staged playlist import using it
            // become ready.
            persistence.resolveImportedRemoteTrack(job.sessionId, job.remoteTrackId, result.track.id)
            staging.delete(); CatalogManager(app).reEnrich(result.track.id)
            emitEvent("TRACK_READY", JSONObject().put("trackId", result.track.id.value).put("title", result.track.title).put("artist", result.track.artist))
            finalizeReadyPlaylistImports(); LibraryChangeSignal.notify(app)
        } catch (t: Throwable) { persistence.finishTransfer(transferId, ShareTransferState.FAILED, error = t.message); fail("receive-file", t.message ?: "receive file failure") }
    }

    private fun finalizeReadyPlaylistImports() {
        val currentSession = sessionId ?: return
        // Each ready import reuses a local playlist with the same name and the same track order,
        // or else creates one. Because this runs after every finished track, the reuse check keeps
        // repeated runs from creating duplicates.
        persistence.readyPlaylistImports(currentSession).forEach { (remotePlaylist, localIds) ->
            val existing = music.snapshot().playlists.firstOrNull { remotePlaylist.name == it.name && it.entries.sortedBy { e -> e.position }.map { e -> e.trackId } == localIds }
            val localPlaylist = existing ?: music.applyPlaylistMutation(PlaylistMutation.Create(LibraryIds.playlist(), remotePlaylist.name, "Recebida por compartilhamento", localIds))
            persistence.markPlaylistImported(currentSession, remotePlaylist.remotePlaylistId, localPlaylist.id)
            emitEvent("PLAYLIST_READY", JSONObject().put("playlistId", localPlaylist.id.value).put("name", localPlaylist.name).put("trackCount", localIds.size))
        }
    }

    private fun sendControl(text: String) {
        // An oversized message throws IllegalArgumentException. If there is no peer or the send is
        // refused, the message is dropped and only a WARNING event is emitted.
        require(text.toByteArray(Charsets.UTF_8).size <= ShareProtocol.MAX_CONTROL_FRAME_BYTES) { "Share control frame too large" }
        if (peer?.sendText(text) != true) emitEvent("WARNING", JSONObject().put("message", "Sessão ainda não está pronta para enviar"))
    }

    /**
     * Reads the whole stream once and returns lowercase hex, two characters per byte, plus the
     * byte count.
     */
    private fun hashAndSize(uri: Uri): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
        openAsset(uri).use { input -> val buffer = ByteArray(BUFFER_BYTES); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read); total += read } }
        return digest.digest().joinToString("") { "%02x".format(it) } to total
    }
    /**
     * Produces the same lowercase hex format that the comparison in verifyAndPublish checks
     * against.
     */
    private fun sha256(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().buffered().use { input -> val buffer = ByteArray(BUFFER_BYTES); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it) } }
    /**
     * file: URIs are opened from their path, and every other scheme goes through the
     * ContentResolver.
     */
    private fun openAsset(uri: Uri): InputStream = when (uri.scheme) { "file" -> FileInputStream(requireNotNull(uri.path)); else -> app.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Unable to open shared asset") }
    /**
     * skip may return 0 before the end of the stream, so the method falls back to reading one byte
     * at a time. For example, for a target of 1000, if skip returns 600 and then 0, one byte is
     * read, leaving 399. The end of the stream before the target throws.
     */
    private fun skipFully(input: InputStream, target: Long) { var remaining = target; while (remaining > 0) { val skipped = input.skip(remaining); if (skipped > 0) { remaining -= skipped; continue }; if (input.read() < 0) throw IllegalStateException("Unable to resume source at $target"); remaining-- } }
    /**
     * With org.json, a null remoteAlias removes the key, so the event then carries only the state.
     */
    private fun emitState(state: String) = emitEvent("STATE", JSONObject().put("state", state).put("remoteAlias", remoteAlias))
    private fun emitEvent(type: String, body: JSONObject) = emit(JSONObject().put("type", type).put("body", body).toString())
    /**
     * Records the incident, pauses the session's active transfers, marks the session FAILED and
     * emits the user message. It does not close the session.
     */
    private fun fail(stage: String, detail: String) {
        val incident = diagnostics.report(FailureObservation(IncidentComponent.SHARE, stage, detail, observedAtMillis = System.currentTimeMillis()))
        sessionId?.let { persistence.pauseActiveForSession(it); persistence.updateSessionState(it, ShareSessionState.FAILED, error = "$stage: ${incident.diagnosis.userMessagePtBr}") }
        emitEvent("ERROR", JSONObject().put("stage", stage).put("message", incident.diagnosis.userMessagePtBr))
    }
    /**
     * The first call wins. closed is set before teardown so the loops and catch blocks stop
     * reporting failures, and shutdownNow interrupts their sleeps.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        sessionId?.let { persistence.pauseActiveForSession(it); persistence.updateSessionState(it, ShareSessionState.CLOSED) }
        runCatching { peer?.close() }; peer = null
        runCatching { rendezvous?.close() }; rendezvous = null
        signalExecutor.shutdownNow(); ioExecutor.shutdownNow()
    }
    private data class OutgoingOffer(val track: ShareTrackManifest, val uri: Uri, val descriptor: ShareTransferDescriptor)
    private companion object {
        /**
         * Payload size per binary frame.
         */
        const val DEFAULT_CHUNK_BYTES = 32 * 1024
        /**
         * Read buffer used when hashing.
         */
        const val BUFFER_BYTES = 128 * 1024
        /**
         * The sender waits while the data channel holds more than this many queued bytes.
         */
        const val BACKPRESSURE_BYTES = 2L * 1024L * 1024L
        // Free space kept untouched on the device when accepting an incoming file.
        const val SHARE_STORAGE_RESERVE_BYTES = 128L * 1024L * 1024L
    }
}
