// Stand-in for the contract backend (GraphQL at /graphql, from the project's own schema.graphqls)
// and for the card-data provider (/cards/<id>), with the hosted payment pages they link to
// (/pay/<id>). Not the real services: state lives in memory, seeded from a JSON file.
package com.renmedex.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.GraphqlErrorBuilder
import graphql.execution.DataFetcherResult
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

typealias Item = Map<String, Any?>

class Backend(seed: File = File("stubs/seed.json"), port: Int = 0) {
    private val gson = GsonBuilder().serializeNulls().create()
    @Suppress("UNCHECKED_CAST")
    private val state = gson.fromJson(seed.readText(), Map::class.java) as Map<String, List<Item>>
    private val methods = state.getValue("paymentMethods")
    private val rates = state.getValue("rateOptions")
    private val cards = state.getValue("cards")
    private val contracts = mutableListOf<Item>()
    private var sepa: Item? = null
    private val sessionId = UUID.randomUUID().toString()
    private val pages = mutableSetOf(sessionId)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    private val graphQL = GraphQL.newGraphQL(
        SchemaGenerator().makeExecutableSchema(
            SchemaParser().parse(File("src/main/graphql/com/renmedex/networking/queries/graphql/schema.graphqls")),
            RuntimeWiring.newRuntimeWiring()
                .type("Query") {
                    it.dataFetcher("contractPaymentMethods") { methods }
                        .dataFetcher("contractRateOptions") { rates }
                        .dataFetcher("contractBankAccount") { sepa }
                        .dataFetcher("sepaContract") { sepa }
                        .dataFetcher("hasPaymentMediumForContract") { contracts.isNotEmpty() }
                        .dataFetcher("paymentMethods") { paymentMethods() }
                }
                .type("Mutation") {
                    it.dataFetcher("createPostpaidContract", rule { env -> contract(env.getArgument<Item>("args")!!) })
                        .dataFetcher("createSepaContract", rule { env ->
                            val args = env.getArgument<Item>("args")!!
                            require(args["iban"].toString().isNotBlank()) { "IBAN must not be empty" }
                            contract(args).also { sepa = it }
                        })
                        .dataFetcher("createAuthenticationMedia", rule { env ->
                            val args = env.getArgument<Item>("mediaContract")!!
                            requireRate(args["rateId"])
                            require(contracts.isNotEmpty() || cards.isNotEmpty()) { "No payment medium" }
                            args + ("id" to UUID.randomUUID().toString())
                        })
                        .dataFetcher("registerPaymentMethod", rule { env ->
                            requireRate(env.getArgument("rateId"))
                            val id = UUID.randomUUID().toString().also { pages += it }
                            mapOf("id" to id, "link" to "${baseUrl}pay/$id")
                        })
                }
                .build()
        )
    ).build()

    init {
        server.createContext("/graphql") { exchange ->
            val request = gson.fromJson(exchange.requestBody.reader(), Map::class.java)
            @Suppress("UNCHECKED_CAST")
            val input = ExecutionInput.newExecutionInput(request["query"] as String)
                .operationName(request["operationName"] as String?)
                .variables(request["variables"] as Item? ?: emptyMap())
            respond(exchange, 200, gson.toJson(graphQL.execute(input).toSpecification()))
        }
        server.createContext("/cards/") { exchange ->
            val card = cards.find { it["id"] == exchange.requestURI.path.substringAfterLast('/') }
            if (card == null) respond(exchange, 404, "{}") else respond(exchange, 200, gson.toJson(card - "id"))
        }
        server.createContext("/pay/") { exchange ->
            val id = exchange.requestURI.path.substringAfterLast('/')
            if (id in pages) respond(exchange, 200, "<html><body>Hosted payment page $id</body></html>", "text/html")
            else respond(exchange, 404, "")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun paymentMethods() = mapOf(
        "hasPaymentMedium" to (cards.isNotEmpty() || sepa != null),
        "nativeSession" to mapOf(
            "sessionId" to sessionId,
            "registeredPaymentsMethods" to cards.map { mapOf("links" to mapOf("self" to "${baseUrl}cards/${it["id"]}")) }
        ),
        "hostedSession" to mapOf("link" to "${baseUrl}pay/$sessionId")
    )

    private fun requireRate(rateId: Any?) = require(rates.any { it["id"] == rateId }) { "Unknown rate $rateId" }

    private fun contract(args: Item): Item {
        requireRate(args["rateId"])
        require(methods.any { it["uuid"] == args["id"] }) { "Unknown payment method ${args["id"]}" }
        return args.also { contracts += it }
    }

    /** A broken rule becomes a GraphQL error that carries just the rule's message. */
    private fun rule(fetch: (DataFetchingEnvironment) -> Any?) = DataFetcher { env ->
        try {
            fetch(env)
        } catch (e: IllegalArgumentException) {
            DataFetcherResult.newResult<Any>().error(GraphqlErrorBuilder.newError(env).message(e.message).build()).build()
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Arguments: the port (8080) and the seed file (stubs/seed.json). */
fun main(args: Array<String>) {
    val backend = Backend(File(args.getOrElse(1) { "stubs/seed.json" }), args.getOrElse(0) { "8080" }.toInt()).start()
    println("Stand-in backend on ${backend.baseUrl}")
}
