// StubServer: a small WORKING stand-in for the Evidencija nastave app's server (the real one cannot
// be had here). It keeps its data in memory, freshly seeded from stubs/stub-data.json on every
// start(), and applies the real rules (tokens, overlaps, duplicates, X-ica linking, paging), so the
// app's tests and the start command (`main`) can talk to it over HTTP exactly like to the server.
// Only the endpoints the app calls exist; anything else answers 404 with a JSON error.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Collator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

  companion object {
    /** Starts a server with fresh seed data on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): StubServer {
      val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
      val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
      val server = try { StubServer(http, pool) } catch (t: Throwable) { http.stop(0); pool.shutdownNow(); throw t }
      http.createContext("/") { server.handle(it) }
      http.executor = pool
      http.start()
      return server
    }
  }

  /** Base URL with a trailing slash, e.g. "http://127.0.0.1:40123/". */
  val url: String get() = "http://127.0.0.1:${http.address.port}/"

  fun stop() {
    http.stop(0)
    pool.shutdownNow()
  }

  // --- settings tests may change at any time ---
  @Volatile var aaiEnabled: Boolean = true
  /** The user the AAI@EduHR stand-in signs in. */
  @Volatile var aaiUsername: String = "nastavnik"
  @Volatile var versionCode: Int = 1
  @Volatile var versionName: String = "1.0"
  @Volatile var minSupportedCode: Int = 1
  @Volatile var forceUpdate: Boolean = false
  @Volatile var releaseNotes: String = "Ispravci pogrešaka."
  /** false -> media/app-update.apk answers 404. */
  @Volatile var apkAvailable: Boolean = true
  /** The update file's content: 64 KiB of a fixed pattern starting with "PK". */
  val apkBytes: ByteArray = ByteArray(64 * 1024) { i ->
    when (i) { 0 -> 'P'.code.toByte(); 1 -> 'K'.code.toByte(); 2 -> 3; 3 -> 4; else -> ((i * 31 + 7) and 0xFF).toByte() }
  }

  // --- seed/data model (JSON names = property names; all defaults so Gson uses the constructor) ---
  private class Seed(
    val sk_god_label: String = "", val users: List<User> = emptyList(), val persons: List<Person> = emptyList(),
    val predmeti: List<Predmet> = emptyList(), val prostorije: List<Prostorija> = emptyList(),
    val oblici_nastave: List<Oblik> = emptyList(), val termini: List<Termin> = emptyList(),
    val prisutnosti: List<Row> = emptyList(),
  )
  private class User(
    val id: Int = 0, val username: String = "", val password: String = "", val role: String = "",
    val is_student: Boolean = false, val can_teacher: Boolean = false, val can_student_portal: Boolean = false,
    val first_name: String = "", val last_name: String = "", val osoba_br: Int? = null,
  )
  private class Person(
    val osoba_br: Int = 0, val ime: String = "", val prezime: String = "", val JMBAG: String? = null,
    val kategorija: String = "student", val kategorija_label: String = "Student", val email: String? = null,
    var xica_uid: String? = null,
  )
  /** studenti: osoba_br (as a string key) -> group code. */
  private class Predmet(
    val predmet_br: Int = 0, val naziv: String = "", val nastavnici: List<Int> = emptyList(),
    val oblici: List<Int> = emptyList(), val studenti: Map<String, String> = emptyMap(),
  )
  private class Prostorija(val prostorija_br: Int = 0, val naziv: String = "")
  private class Oblik(val oblik_nastave_br: Int = 0, val naziv: String = "")
  private class Termin(
    val session_id: Int = 0, val label: String? = null, val predmet_br: Int = 0, val datum: String = "",
    val vrijeme: String = "", val trajanje: Double = 2.0, val prostorija_br: Int = 0, val oblik_nastave_br: Int = 0,
    val grupe: String = "", val napomena: String = "",
  )
  private class Row(val id: Int = 0, val session_id: Int = 0, val osoba_br: Int = 0)

  private class Fail(val status: Int, msg: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(msg)
  private class Reply(val status: Int, val body: ByteArray, val type: String?, val headers: Map<String, String> = emptyMap())

  private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
  private val lock = Any()
  private val seed: Seed = loadSeed()
  private val skGod = seed.sk_god_label
  private val users = seed.users.associateBy { it.id }
  private val persons = seed.persons.associateByTo(LinkedHashMap()) { it.osoba_br }
  private val predmeti = seed.predmeti.associateByTo(LinkedHashMap()) { it.predmet_br }
  private val prostorije = seed.prostorije.associateByTo(LinkedHashMap()) { it.prostorija_br }
  private val oblici = seed.oblici_nastave.associateByTo(LinkedHashMap()) { it.oblik_nastave_br }
  private val termini = seed.termini.toMutableList()
  private val rows = seed.prisutnosti.toMutableList()
  private var nextSessionId = (termini.maxOfOrNull { it.session_id } ?: 0) + 1
  private var nextRowId = (rows.maxOfOrNull { it.id } ?: 0) + 1
  private val tokens = HashMap<String, Int>()      // bearer token -> user id
  private val webSessions = HashMap<String, Int>() // sessionid cookie -> user id
  private val aaiCodes = HashMap<String, String>() // one-time AAI code -> username

  private fun loadSeed(): Seed {
    val text = StubServer::class.java.getResourceAsStream("/stub-data.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
      ?: File("stubs/stub-data.json").takeIf { it.isFile }?.readText()
      ?: error("stub-data.json not found on the class path nor in ./stubs/")
    return Gson().fromJson(text, Seed::class.java)
  }

  // --- request plumbing ---
  private class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path.let { if (it.endsWith("/")) it else "$it/" }
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
      val k = it.substringBefore('='); val v = if ('=' in it) it.substringAfter('=') else ""
      URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }
    val body: JsonObject by lazy {
      val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
      if (text.isBlank()) JsonObject()
      else runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        ?: throw Fail(400, "Neispravan JSON u zahtjevu.")
    }
    fun q(name: String): String = query[name]?.trim().orEmpty()
    fun qInt(name: String, default: Int? = null): Int {
      val raw = q(name)
      if (raw.isEmpty()) return default ?: throw Fail(400, "Nedostaje parametar $name.")
      return raw.toIntOrNull() ?: throw Fail(400, "Neispravan parametar $name.")
    }
    fun cookie(name: String): String? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
      .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
  }

  private fun JsonObject.el(name: String): JsonElement? = get(name)?.takeIf { !it.isJsonNull }
  private fun JsonObject.str(name: String): String? = el(name)?.let { if (it.isJsonPrimitive) it.asString else null }
  private fun JsonObject.int(name: String): Int? = el(name)?.let { e ->
    (if (e.isJsonPrimitive) e.asString.trim().toIntOrNull() else null) ?: throw Fail(400, "Neispravna vrijednost: $name.")
  }
  private fun JsonObject.intList(name: String): List<Int> = el(name)?.let { e ->
    if (!e.isJsonArray) throw Fail(400, "Neispravna vrijednost: $name.")
    e.asJsonArray.map { (if (it.isJsonPrimitive) it.asString.toIntOrNull() else null) ?: throw Fail(400, "Neispravna vrijednost: $name.") }
  } ?: emptyList()

  private fun json(body: Map<String, Any?>, status: Int = 200) =
    Reply(status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")
  private fun html(status: Int, title: String, inner: String) = Reply(status,
    ("<!DOCTYPE html><html lang=\"hr\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
      "content=\"width=device-width, initial-scale=1\"><title>${esc(title)}</title></head><body>\n$inner\n</body></html>\n").toByteArray(),
    "text/html; charset=utf-8")
  private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  private fun handle(ex: HttpExchange) {
    val reply = try {
      synchronized(lock) { route(Req(ex)) }
    } catch (f: Fail) {
      json(mapOf("ok" to false, "error" to f.message) + f.extra, f.status)
    } catch (t: Throwable) {
      json(mapOf("ok" to false, "error" to "Greška poslužitelja: ${t.message}"), 500)
    }
    try {
      reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
      reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
      ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
      if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    } finally {
      ex.close()
    }
  }

  private fun route(r: Req): Reply {
    fun allow(vararg methods: String) {
      if (r.method !in methods) throw Fail(405, "Metoda ${r.method} nije dopuštena.")
    }
    return when (r.path) {
      "/api/mobile/login/" -> { allow("POST"); login(r) }
      "/api/mobile/aai/start-info/" -> { allow("GET")
        json(mapOf("ok" to true, "enabled" to aaiEnabled, "start_path" to "/auth/aai/mobile/", "redirect_uri" to "evidencija://aai-callback")) }
      "/auth/aai/mobile/" -> { allow("GET"); aaiStart() }
      "/api/mobile/aai/exchange/" -> { allow("POST"); aaiExchange(r) }
      "/api/mobile/me/" -> { allow("GET"); json(authBody(auth(r), null)) }
      "/api/mobile/logout/" -> { allow("POST"); auth(r); tokens.remove(bearer(r)); json(mapOf("ok" to true)) }
      "/api/mobile/predmeti/" -> { allow("GET"); mobilePredmeti(r) }
      "/api/mobile/version/" -> { allow("GET"); version(r) }
      "/media/app-update.apk/" -> { allow("GET")
        if (!apkAvailable) throw Fail(404, "Datoteka nadogradnje nije dostupna.")
        Reply(200, apkBytes, "application/vnd.android.package-archive") }
      "/api/mobile/web-session/" -> { allow("POST")
        val u = auth(r); val sid = UUID.randomUUID().toString().replace("-", "")
        webSessions[sid] = u.id
        Reply(200, gson.toJson(mapOf("ok" to true)).toByteArray(), "application/json; charset=utf-8", mapOf("Set-Cookie" to "sessionid=$sid; Path=/")) }
      "/api/prisustvo/predmet-options/" -> { allow("GET"); json(mapOf("ok" to true, "predmeti" to taught(teacher(r)).map(::predmetDto))) }
      "/api/prisustvo/prostorija-options/" -> { allow("GET"); teacher(r)
        json(mapOf("ok" to true, "prostorije" to prostorije.values.map { mapOf("prostorija_br" to it.prostorija_br, "naziv" to it.naziv) })) }
      "/api/prisustvo/oblik-nastave-options/" -> { allow("GET"); teacher(r)
        val pr = predmet(r.qInt("predmet"))
        val list = if (pr.oblici.isEmpty()) oblici.values.toList() else pr.oblici.mapNotNull { oblici[it] }
        json(mapOf("ok" to true, "options" to list.map { mapOf("oblik_nastave_br" to it.oblik_nastave_br, "naziv" to it.naziv) })) }
      "/api/prisustvo/session-groups/" -> { allow("GET"); teacher(r)
        json(mapOf("ok" to true, "codes" to predmet(r.qInt("predmet")).studenti.values.distinct().sorted())) }
      "/api/prisustvo/sessions/" -> { allow("GET"); teacher(r); sessions(r) }
      "/api/prisustvo/sessions/create/" -> { allow("POST"); teacher(r); createSession(r) }
      "/api/prisustvo/rows/" -> { allow("GET"); teacher(r); attendanceRows(r) }
      "/api/prisustvo/attendance/candidates/" -> { allow("GET"); candidates(r, teacher(r)) }
      "/api/prisustvo/attendance/create/" -> { allow("POST"); teacher(r); createAttendance(r) }
      "/api/prisustvo/attendance/delete/" -> { allow("POST"); teacher(r)
        val ids = r.body.intList("ids").toSet()
        if (ids.isEmpty()) throw Fail(400, "Nije odabran nijedan zapis.")
        val before = rows.size
        rows.removeAll { it.id in ids }
        json(mapOf("ok" to true, "deleted" to before - rows.size)) }
      "/api/prisustvo/person-options/" -> { allow("GET"); teacher(r); personOptions(r) }
      "/api/prisustvo/xica/scan/" -> { allow("POST"); teacher(r); xicaScan(r) }
      "/api/prisustvo/xica/link/" -> { allow("POST"); teacher(r); xicaLink(r) }
      "/api/prisustvo/xica/lookup/" -> { allow("GET"); teacher(r); xicaLookup(r) }
      "/api/moji-rezultati/meta/" -> { allow("GET"); resultsMeta(auth(r)) }
      "/api/moji-rezultati/studenti/" -> { allow("GET"); resultsStudents(r) }
      "/moji-rezultati/" -> { allow("GET"); resultsPage(r) }
      else -> throw Fail(404, "Nije pronađeno: ${r.path}")
    }
  }

  // --- auth ---
  private fun bearer(r: Req): String? = r.ex.requestHeaders.getFirst("Authorization")?.trim()
    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
  private fun auth(r: Req): User = bearer(r)?.let { tokens[it] }?.let { users[it] }
    ?: throw Fail(401, "Niste prijavljeni ili je prijava istekla.")
  private fun teacher(r: Req): User = auth(r).also { if (!it.can_teacher) throw Fail(403, "Nemate nastavničke ovlasti.") }

  private fun authBody(u: User, token: String?): Map<String, Any?> {
    val p = u.osoba_br?.let { persons[it] }
    val m = linkedMapOf<String, Any?>("ok" to true)
    if (token != null) m["token"] = token
    m["role"] = u.role; m["is_student"] = u.is_student; m["can_teacher"] = u.can_teacher
    m["can_student_portal"] = u.can_student_portal
    m["user"] = mapOf("id" to u.id, "username" to u.username, "first_name" to u.first_name, "last_name" to u.last_name)
    m["person"] = p?.let(::personDto)
    return m
  }
  private fun issueToken(u: User): Reply = UUID.randomUUID().toString().let { tokens[it] = u.id; json(authBody(u, it)) }

  private fun login(r: Req): Reply {
    val username = r.body.str("username")?.trim().orEmpty()
    val password = r.body.str("password").orEmpty()
    if (username.isEmpty() || password.isEmpty()) throw Fail(400, "Unesite korisničko ime i lozinku.")
    val u = users.values.firstOrNull { it.username == username && it.password == password }
      ?: throw Fail(401, "Pogrešno korisničko ime ili lozinka.")
    return issueToken(u)
  }

  // AAI@EduHR sign-in stand-in: a plain redirect for aaiUsername, not a rebuilt sign-in service.
  private fun aaiStart(): Reply {
    if (!aaiEnabled) throw Fail(404, "AAI prijava nije uključena.")
    val code = UUID.randomUUID().toString().replace("-", "")
    aaiCodes[code] = aaiUsername
    return Reply(302, ByteArray(0), null, mapOf("Location" to "evidencija://aai-callback?code=$code"))
  }

  private fun aaiExchange(r: Req): Reply {
    val code = r.body.str("code")?.trim().orEmpty()
    val username = aaiCodes.remove(code) ?: throw Fail(400, "Neispravan ili istekao AAI kod.")
    val u = users.values.firstOrNull { it.username == username } ?: throw Fail(400, "AAI korisnik nije poznat.")
    return issueToken(u)
  }

  private fun version(r: Req): Reply {
    val base = r.ex.requestHeaders.getFirst("Host")?.let { "http://$it/" } ?: url
    return json(mapOf("ok" to true, "update_available" to (versionCode > 1), "version_code" to versionCode,
      "version_name" to versionName, "min_supported_code" to minSupportedCode, "force_update" to forceUpdate,
      "download_url" to "${base}media/app-update.apk", "release_notes" to releaseNotes))
  }

  // --- lookups and DTOs ---
  private fun taught(u: User) = predmeti.values.filter { u.osoba_br != null && u.osoba_br in it.nastavnici }
  private fun taken(u: User) = predmeti.values.filter { u.osoba_br != null && it.studenti.containsKey(u.osoba_br.toString()) }
  private fun predmet(br: Int) = predmeti[br] ?: throw Fail(404, "Predmet $br ne postoji.")
  private fun termin(id: Int) = termini.firstOrNull { it.session_id == id } ?: throw Fail(404, "Termin $id ne postoji.")
  private fun person(id: Int) = persons[id] ?: throw Fail(404, "Osoba $id ne postoji.")
  private fun present(sessionId: Int) = rows.filter { it.session_id == sessionId }.map { it.osoba_br }.toSet()
  private fun name(p: Person) = "${p.prezime} ${p.ime}"
  private val collator = Collator.getInstance(Locale.forLanguageTag("hr"))
  private val byName = compareBy<Person, String>(collator) { name(it) }
  private fun matches(p: Person, q: String) = q.isBlank() || name(p).contains(q, true) ||
    "${p.ime} ${p.prezime}".contains(q, true) || (p.JMBAG?.contains(q, true) ?: false)
  private fun grupa(p: Person, predmetBr: Int) = predmeti[predmetBr]?.studenti?.get(p.osoba_br.toString())
  private fun normUid(raw: String?) = raw.orEmpty().lowercase().filter { it in '0'..'9' || it in 'a'..'f' }
  /** Group codes of a session's grupe text: separated by commas/semicolons/spaces, a leading '+' ignored. */
  private fun groupCodes(grupe: String) = grupe.split(Regex("[,;\\s]+")).map { it.trim().removePrefix("+") }.filter { it.isNotEmpty() }.distinct()
  private fun addRow(sessionId: Int, osobaBr: Int) { rows += Row(nextRowId++, sessionId, osobaBr) }

  private fun predmetDto(p: Predmet) = mapOf("predmet_br" to p.predmet_br, "naziv" to p.naziv)
  private fun personDto(p: Person) = mapOf("osoba_br" to p.osoba_br, "ime" to p.ime, "prezime" to p.prezime,
    "full_name" to "${p.ime} ${p.prezime}", "JMBAG" to p.JMBAG, "kategorija" to p.kategorija)
  private fun candidateDto(p: Person) = mapOf("osoba_br" to p.osoba_br, "naziv" to name(p), "kategorija" to p.kategorija,
    "kategorija_label" to p.kategorija_label, "label" to (name(p) + (p.JMBAG?.let { " ($it)" } ?: "")), "jmbag" to p.JMBAG)
  private fun detailDto(p: Person) = personDto(p) + mapOf("kategorija_label" to p.kategorija_label, "email" to p.email,
    "xica_uid" to p.xica_uid, "grupa_zimska" to predmeti.values.mapNotNull { it.studenti[p.osoba_br.toString()] }.distinct().joinToString(", ").ifEmpty { null })

  private fun startOf(t: Termin) = LocalDateTime.of(LocalDate.parse(t.datum), LocalTime.parse(t.vrijeme))
  private fun endOf(t: Termin) = startOf(t).plusMinutes((t.trajanje * 60).toLong())
  private fun hm(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("HH:mm"))

  private fun terminDto(t: Termin): Map<String, Any?> {
    val count = rows.count { it.session_id == t.session_id }
    val now = LocalDateTime.now()
    return linkedMapOf("session_id" to t.session_id, "label" to t.label, "predmet_br" to t.predmet_br,
      "predmet" to predmeti[t.predmet_br]?.naziv, "datum" to t.datum, "vrijeme" to t.vrijeme,
      "trajanje" to (if (t.trajanje % 1.0 == 0.0) t.trajanje.toInt() else t.trajanje),
      "prostorija" to prostorije[t.prostorija_br]?.naziv, "oblik_nastave" to oblici[t.oblik_nastave_br]?.naziv,
      "sk_god_label" to skGod, "grupe" to t.grupe, "napomena" to t.napomena, "has_attendance" to (count > 0),
      "attendance_count" to count, "is_current" to (!now.isBefore(startOf(t)) && now.isBefore(endOf(t))))
  }

  // --- subjects ---
  private fun mobilePredmeti(r: Req): Reply {
    val u = auth(r)
    val scope = r.q("scope").ifEmpty { if (u.can_teacher) "teacher" else "student" }
    val list = when (scope) {
      "teacher" -> if (u.can_teacher) taught(u) else throw Fail(403, "Nemate nastavničke ovlasti.")
      "student" -> taken(u)
      else -> throw Fail(400, "Nepoznat opseg (scope): $scope.")
    }
    return json(mapOf("ok" to true, "scope" to scope, "predmeti" to list.map(::predmetDto)))
  }

  // --- sessions (termini) ---
  private fun sessions(r: Req): Reply {
    val br = r.q("predmet_br").takeIf { it.isNotEmpty() }?.let { r.qInt("predmet_br") }
    val list = termini.filter { br == null || it.predmet_br == br }
      .sortedWith(compareByDescending<Termin> { it.datum }.thenByDescending { it.vrijeme }.thenByDescending { it.session_id })
    return json(mapOf("ok" to true, "sessions" to list.map(::terminDto)))
  }

  private fun createSession(r: Req): Reply {
    val values = r.body.el("values")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw Fail(400, "Nedostaju podaci termina.")
    fun v(name: String) = values.str(name)?.trim().orEmpty()
    val pr = predmeti[v("predmet").toIntOrNull()] ?: throw Fail(400, "Odaberite ispravan predmet.")
    val room = prostorije[v("prostorija").toIntOrNull()] ?: throw Fail(400, "Odaberite ispravnu prostoriju.")
    val oblik = oblici[v("oblik_nastave").toIntOrNull()] ?: throw Fail(400, "Odaberite ispravan oblik nastave.")
    if (pr.oblici.isNotEmpty() && oblik.oblik_nastave_br !in pr.oblici) throw Fail(400, "Oblik nastave nije dostupan za odabrani predmet.")
    val datum = runCatching { LocalDate.parse(v("datum"), DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)) }
      .getOrNull() ?: throw Fail(400, "Neispravan datum (očekuje se GGGG-MM-DD).")
    val vrijeme = runCatching { LocalTime.parse(v("vrijeme"), DateTimeFormatter.ofPattern("H:mm")) }
      .getOrNull() ?: throw Fail(400, "Neispravno vrijeme (očekuje se HH:MM).")
    val trajanje = v("trajanje").ifEmpty { "2" }.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it <= 24 }
      ?: throw Fail(400, "Neispravno trajanje (broj sati veći od 0).")
    val known = pr.studenti.values.toSet()
    groupCodes(v("grupe")).firstOrNull { it !in known }?.let { throw Fail(400, "Nepoznata grupa za predmet: $it.") }
    val t = Termin(nextSessionId, v("label").ifEmpty { null }, pr.predmet_br, datum.toString(), vrijeme.format(DateTimeFormatter.ofPattern("HH:mm")),
      trajanje, room.prostorija_br, oblik.oblik_nastave_br, v("grupe"), v("napomena"))
    val clashes = termini.filter { it.prostorija_br == t.prostorija_br && it.datum == t.datum && startOf(it) < endOf(t) && startOf(t) < endOf(it) }
    if (clashes.isNotEmpty() && r.body.el("acknowledge_room_overlap")?.takeIf { it.isJsonPrimitive }?.asBoolean != true) {
      val details = clashes.joinToString("; ") { "${room.naziv}, ${it.datum} ${hm(startOf(it))}–${hm(endOf(it))}: ${predmeti[it.predmet_br]?.naziv}" }
      throw Fail(409, "Prostorija je zauzeta u to vrijeme ($details). Potvrdite spremanje.", mapOf("needs_confirm" to true))
    }
    termini += t
    nextSessionId++
    return json(mapOf("ok" to true, "session_id" to t.session_id))
  }

  // --- attendance ---
  private fun attendanceRows(r: Req): Reply {
    val t = termin(r.qInt("filter_session_id"))
    val page = r.qInt("page", 1).coerceAtLeast(1)
    val size = r.qInt("page_size", 150).coerceIn(1, 1000)
    val all = rows.filter { it.session_id == t.session_id }.sortedWith(compareBy(collator) { persons[it.osoba_br]?.let(::name) ?: "" })
    val pages = maxOf(1, (all.size + size - 1) / size)
    val list = all.drop((page - 1) * size).take(size).map { row ->
      val p = persons[row.osoba_br]
      mapOf("id" to row.id, "prisutnost_br" to row.id, "session_id" to row.session_id, "osoba_br" to row.osoba_br,
        "osoba" to p?.let(::name), "kategorija" to p?.kategorija, "kategorija_label" to p?.kategorija_label,
        "grupa" to p?.let { grupa(it, t.predmet_br) }, "is_present" to true)
    }
    return json(mapOf("ok" to true, "rows" to list, "page" to page, "page_size" to size, "total_rows" to all.size, "total_pages" to pages))
  }

  /** mode "grupe": not-present enrolled students of the session's groups (all groups when grupe is blank).
   *  mode "pojedinacno": not-present persons matching q by name or JMBAG; an empty q gives an empty list
   *  (the app preselects every candidate, so "all" would add everybody). */
  private fun candidates(r: Req, user: User): Reply {
    val t = termin(r.qInt("session_id"))
    val pr = predmet(t.predmet_br)
    val here = present(t.session_id)
    val q = r.q("q")
    val options = when (val mode = r.q("mode")) {
      "grupe" -> {
        val codes = groupCodes(t.grupe)
        pr.studenti.filter { codes.isEmpty() || it.value in codes }.keys.mapNotNull { persons[it.toInt()] }
          .filter { it.osoba_br !in here && matches(it, q) }
      }
      "pojedinacno" -> if (q.isBlank()) emptyList() else persons.values.filter { it.osoba_br !in here && matches(it, q) }
      else -> throw Fail(400, "Nepoznat način dodavanja: $mode.")
    }.sortedWith(byName)
    val hasTeacher = here.any { persons[it]?.kategorija == "nastavnik" }
    val teacher = if (hasTeacher) mapOf("needed" to false) else {
      val opts = pr.nastavnici.mapNotNull { persons[it] }.ifEmpty { persons.values.filter { it.kategorija == "nastavnik" } }
      mapOf("needed" to true, "options" to opts.map(::candidateDto),
        "default_osoba_br" to (opts.firstOrNull { it.osoba_br == user.osoba_br } ?: opts.firstOrNull())?.osoba_br)
    }
    return json(mapOf("ok" to true, "options" to options.map(::candidateDto), "teacher" to teacher))
  }

  private fun createAttendance(r: Req): Reply {
    val b = r.body
    val t = termin(b.int("session_id") ?: throw Fail(400, "Nedostaje session_id."))
    val ids = (b.intList("osobe") + listOfNotNull(b.int("osoba_br"), b.int("nastavnik_br"))).distinct()
    if (ids.isEmpty()) throw Fail(400, "Nema osoba za dodavanje.")
    ids.forEach { person(it) }
    val here = present(t.session_id)
    val toAdd = ids.filter { it !in here }
    toAdd.forEach { addRow(t.session_id, it) }
    return json(mapOf("ok" to true, "created" to toAdd.size, "skipped" to ids.size - toAdd.size))
  }

  /** Empty q -> all persons; exclude_present=1 (default) leaves out those already present; at most limit (default 80). */
  private fun personOptions(r: Req): Reply {
    val t = termin(r.qInt("session_id"))
    val here = if (r.qInt("exclude_present", 1) != 0) present(t.session_id) else emptySet()
    val q = r.q("q")
    val list = persons.values.filter { it.osoba_br !in here && matches(it, q) }.sortedWith(byName)
      .take(r.qInt("limit", 80).coerceIn(1, 1000))
    return json(mapOf("ok" to true, "options" to list.map(::candidateDto)))
  }

  // --- X-ica ---
  private fun xicaScan(r: Req): Reply {
    val t = termin(r.body.int("session_id") ?: throw Fail(400, "Nedostaje session_id."))
    val uid = normUid(r.body.str("xica_uid")).ifEmpty { throw Fail(400, "Neispravan UID X-ice.") }
    val p = persons.values.firstOrNull { normUid(it.xica_uid) == uid }
      ?: return json(mapOf("ok" to true, "status" to "needs_link", "xica_uid" to uid,
        "message" to "X-ica nije povezana ni s jednom osobom.", "created" to 0))
    if (p.osoba_br in present(t.session_id)) return json(mapOf("ok" to true, "status" to "already_present",
      "xica_uid" to uid, "message" to "${name(p)} je već na popisu.", "created" to 0, "person" to candidateDto(p)))
    addRow(t.session_id, p.osoba_br)
    return json(mapOf("ok" to true, "status" to "matched", "xica_uid" to uid,
      "message" to "Prisutnost zabilježena: ${name(p)}.", "created" to 1, "person" to candidateDto(p)))
  }

  private fun xicaLink(r: Req): Reply {
    val b = r.body
    val t = termin(b.int("session_id") ?: throw Fail(400, "Nedostaje session_id."))
    val p = person(b.int("osoba_br") ?: throw Fail(400, "Nedostaje osoba_br."))
    val uid = normUid(b.str("xica_uid")).ifEmpty { throw Fail(400, "Neispravan UID X-ice.") }
    persons.values.firstOrNull { it !== p && normUid(it.xica_uid) == uid }
      ?.let { throw Fail(400, "X-ica je već povezana s osobom: ${name(it)}.") }
    p.xica_uid = uid
    val created = if (p.osoba_br in present(t.session_id)) 0 else { addRow(t.session_id, p.osoba_br); 1 }
    return json(mapOf("ok" to true, "status" to "linked", "linked" to true, "xica_uid" to uid, "created" to created,
      "message" to "X-ica povezana: ${name(p)}.", "person" to candidateDto(p)))
  }

  private fun xicaLookup(r: Req): Reply {
    val uid = normUid(r.q("xica_uid")).ifEmpty { throw Fail(400, "Neispravan UID X-ice.") }
    val p = persons.values.firstOrNull { normUid(it.xica_uid) == uid }
      ?: return json(mapOf("ok" to true, "found" to false, "xica_uid" to uid, "message" to "UID nije u bazi."))
    return json(mapOf("ok" to true, "found" to true, "xica_uid" to uid, "message" to "Pronađena osoba: ${name(p)}.", "person" to detailDto(p)))
  }

  // --- moji rezultati ---
  private fun resultsMeta(u: User): Reply {
    val list = if (u.can_teacher) taught(u) else taken(u)
    return json(mapOf("ok" to true, "role" to u.role, "is_student" to u.is_student, "can_pick_student" to u.can_teacher,
      "self" to u.osoba_br?.let { persons[it] }?.let(::personDto), "predmeti" to list.map(::predmetDto),
      "sk_god_labels" to listOf(skGod), "current_sk_god_label" to skGod))
  }

  /** Enrolled students of predmet_br (teachers only); a non-blank sk_god_label other than the current one gives none. */
  private fun resultsStudents(r: Req): Reply {
    val u = auth(r)
    if (!u.can_teacher) throw Fail(403, "Samo nastavnici mogu birati studente.")
    val pr = predmet(r.qInt("predmet_br"))
    val label = r.q("sk_god_label")
    val list = if (label.isNotEmpty() && label != skGod) emptyList()
      else pr.studenti.keys.mapNotNull { persons[it.toInt()] }.sortedWith(byName)
    return json(mapOf("ok" to true, "students" to list.map(::personDto)))
  }

  /** The embedded results page (cookie sessionid from web-session). Lists the subject's sessions meant for the
   *  student's group (or for all groups), plus any the student attended, with prisutan/odsutan and counts. */
  private fun resultsPage(r: Req): Reply {
    val u = r.cookie("sessionid")?.let { webSessions[it] }?.let { users[it] }
      ?: return html(403, "Pristup odbijen", "<h1>Pristup odbijen</h1><p>Niste prijavljeni.</p>")
    val pr = r.q("predmet_br").toIntOrNull()?.let { predmeti[it] }
      ?: return html(400, "Greška", "<h1>Greška</h1><p>Neispravan ili nepoznat predmet.</p>")
    val student = if (u.can_teacher) {
      if (u.osoba_br !in pr.nastavnici) return html(403, "Pristup odbijen", "<h1>Pristup odbijen</h1><p>Ne predajete ovaj predmet.</p>")
      r.q("student_id").toIntOrNull()?.let { persons[it] }
        ?: return html(400, "Greška", "<h1>Greška</h1><p>Odaberite studenta.</p>")
    } else {
      u.osoba_br?.let { persons[it] } ?: return html(403, "Pristup odbijen", "<h1>Pristup odbijen</h1><p>Nemate pristup.</p>")
    }
    val grupa = grupa(student, pr.predmet_br)
      ?: return html(404, "Nije pronađeno", "<h1>Nije pronađeno</h1><p>${esc(name(student))} nije upisan/a na predmet ${esc(pr.naziv)}.</p>")
    val attended = rows.filter { it.osoba_br == student.osoba_br }.map { it.session_id }.toSet()
    val list = termini.filter { it.predmet_br == pr.predmet_br }
      .filter { groupCodes(it.grupe).let { c -> c.isEmpty() || grupa in c } || it.session_id in attended }
      .sortedWith(compareBy<Termin> { it.datum }.thenBy { it.vrijeme })
    val body = StringBuilder()
    body.append("<h1>${esc(pr.naziv)} — ${esc(name(student))}</h1>\n")
    body.append("<p>Školska godina: ${esc(r.q("sk_god_label").ifEmpty { skGod })} · Grupa: ${esc(grupa)}</p>\n")
    body.append("<table border=\"1\"><thead><tr><th>Datum</th><th>Vrijeme</th><th>Oblik nastave</th><th>Prostorija</th><th>Prisutnost</th></tr></thead><tbody>\n")
    list.forEach { t ->
      body.append("<tr><td>${t.datum}</td><td>${hm(startOf(t))}–${hm(endOf(t))}</td><td>${esc(oblici[t.oblik_nastave_br]?.naziv ?: "")}</td>")
      body.append("<td>${esc(prostorije[t.prostorija_br]?.naziv ?: "")}</td><td>${if (t.session_id in attended) "prisutan" else "odsutan"}</td></tr>\n")
    }
    val yes = list.count { it.session_id in attended }
    body.append("</tbody></table>\n<p>Prisutan: $yes · Odsutan: ${list.size - yes} · Ukupno termina: ${list.size}</p>")
    return html(200, "Moji rezultati", body.toString())
  }
}

/** Runs the stub on its own: `StubServerKt [port]` (default: a free port); prints the URL and blocks. */
fun main(args: Array<String>) {
  val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 0)
  println(server.url)
  System.out.flush()
  Thread.currentThread().join()
}
