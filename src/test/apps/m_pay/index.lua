local function paid(r) result = r end

function pay(amount)
  registryGetService("ipay88"):pay({merchantKey = "K1", merchantCode = "M1", paymentID = "2", currency = "MYR", refID = "R7",
    amount = amount, prodDesc = "Lipstick", userName = "Anna", userEmail = "anna@example.com", userContact = "5550101",
    remark = "order 7", lang = "UTF-8", country = "MY", backendPostUrl = "", payResult = paid})
end

function requery(amount)
  registryGetService("ipay88"):requery({merchantCode = "M1", refID = "R7", amount = amount, payResult = paid})
end
