// Backend stand-in, support part: the user's notifications (made by the server's own state changes) and the support
// threads with their messages. Support staff's answers come through GarsanixServer.supportReply.
package com.garsanix.server

fun GarsanixServer.noticeJson(n: Notice): Map<String, Any?> {
    val first = n.sp?.first_name ?: "Support"
    val last = n.sp?.last_name ?: ""
    val picture = n.sp?.let { image("sp-${it.id}") } ?: ""
    return linkedMapOf(
        "id" to n.id, "user_id" to n.user.id, "sp_user_id" to (n.sp?.id ?: 0), "first_name" to first, "last_name" to last,
        "profile_image" to picture, "msg" to n.msg, "msg_sp" to n.msgSp, "read" to (if (n.read) "read" else "unread"),
        "extra_params" to linkedMapOf(
            "first_name" to first, "last_name" to last, "profile_image" to picture, "datetime" to stamp(n.at),
            "contact_id" to n.threadId.toString(), "notification_for" to n.kind,
            "category_id" to (n.req?.categoryId ?: 0).toString(), "request_id" to (n.req?.id ?: 0).toString(),
            "recurring_type" to (n.req?.recurring ?: "")
        ),
        "created_at" to stamp(n.at)
    )
}

fun GarsanixServer.myThread(c: Call): SupportThread {
    val t = threads[c.int("id")]
    if (t == null || t.user !== c.me) refuse("Thread not found", 404)
    return t
}

fun GarsanixServer.newThread(c: Call): Map<String, Any?> {
    if (c.text("subject").isEmpty() || c.text("message").isEmpty()) refuse("Please enter a subject and a message")
    val t = SupportThread(nextId(), c.me, c.fields["subject"]!!, clock())
    t.messages += SupportMessage(nextId(), t.id, "user", c.fields["message"]!!, t.at)
    threads[t.id] = t
    return ok("Your message has been sent, we will get back to you soon")
}

fun GarsanixServer.supportRoutes() {
    route("POST", "getnotificationlistforuser") { c ->
        val (rows, last) = page(notices.filter { it.user === c.me }, c.int0("last_id")) { it.id }
        ok("Notifications", linkedMapOf("list" to rows.map { noticeJson(it) }, "last_id" to last))
    }

    route("POST", "setnotificationasreadforuser") { c ->
        val n = notices.firstOrNull { it.id == c.int("notification_id") && it.user === c.me } ?: refuse("Notification not found", 404)
        n.read = true
        ok("Notification marked as read")
    }

    route("POST", "inquiry/contactus_new") { c -> newThread(c) }
    route("POST", "contactus") { c -> newThread(c) }

    route("POST", "inquiry/listing") { c ->
        ok("Threads", threads.values.filter { it.user === c.me }.sortedByDescending { it.id }.map {
            linkedMapOf("id" to it.id, "user_id" to it.user.id, "sp_user_id" to 0, "usertype" to "user", "subject" to it.subject,
                "message" to it.messages.first().text, "created_at" to stamp(it.at))
        })
    }

    // Newest page first, each page oldest to newest; last_id is the oldest message sent, for the page before it.
    route("POST", "inquiry/listing_all_threads") { c ->
        val t = myThread(c)
        val (rows, last) = page(t.messages, c.int0("last_id")) { it.id }
        ok("Messages", linkedMapOf("list" to rows.reversed().map {
            linkedMapOf("id" to it.id, "contact_id" to t.id, "reply_by" to it.by, "message" to it.text,
                "created_at" to stamp(it.at), "updated_at" to stamp(it.at))
        }, "last_id" to last, "subject" to t.subject))
    }

    route("POST", "inquiry/reply_to_topic") { c ->
        val t = myThread(c)
        if (c.text("message").isEmpty()) refuse("Please enter a message")
        t.messages += SupportMessage(nextId(), t.id, "user", c.fields["message"]!!, clock())
        ok("Your reply has been sent")
    }
}
