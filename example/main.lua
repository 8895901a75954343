-- A Corona app's main.lua using the plugins.
local toast = require "plugin.toast"
local vk = require "plugin.vk"

toast.show("Hello from Lua", {duration = "long", gravity = "TopCenter", offset = {0, 32}})

local function show(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. "=" .. tostring(value)
    end
    table.sort(fields)
    print(table.concat(fields, " "))
end

local function shared(event)
    show(event)
    toast.show(event.isError and "Not shared" or "Shared")
end

vk.enableDebug()
vk.init("1234567", {"wall", "photos"})
vk.login({userInitiated = true, listener = function(event)
    show(event)
    if event.name == "login" and not event.isError then
        print("user id: " .. vk.getUserId() .. ", token: " .. vk.getAccessToken().accessToken)
        vk.request("users.get", {user_ids = vk.getUserId()}, show)
        vk.showShareDialog({text = "Hello from Lua", linkTitle = "Solar2D", link = "https://solar2d.com",
            image = {filename = "image.png"}, listener = shared})
    end
end})
